package com.jaltevio.topic.ui.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.jaltevio.domain.model.Topic
import com.jaltevio.main.App
import topic.ui.page.TopicPageFragment

/**
 * The "my news" tab: a page per selected topic. The pages are the pager's child fragments, tagged
 * "f" + their item id.
 */
class TopicsPagerFragment : Fragment() {
    private var pager: ViewPager2? = null
    private var pagerAdapter: TopicsPagerAdapter? = null

    fun viewPager(): ViewPager2? = pager

    fun adapter(): TopicsPagerAdapter? = pagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        pagerAdapter = TopicsPagerAdapter(this)
        return ViewPager2(inflater.context).apply {
            id = View.generateViewId()
            adapter = pagerAdapter
        }.also { pager = it }
    }

    override fun onResume() {
        super.onResume()
        // Topics may have been followed or unfollowed meanwhile
        pagerAdapter?.submit((requireActivity().application as App).topicRepository.getSelectedTopics())
    }

    override fun onDestroyView() {
        pager = null
        pagerAdapter = null
        super.onDestroyView()
    }
}

class TopicsPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private var topics: List<Topic> = emptyList()

    fun submit(topics: List<Topic>) {
        if (topics.map { it.key } == this.topics.map { it.key }) return
        this.topics = topics
        notifyDataSetChanged()
    }

    /** The item id of the page at [position]; null when there is none. */
    fun itemIdAt(position: Int): Long? = if (position in topics.indices) getItemId(position) else null

    override fun getItemCount(): Int = topics.size

    override fun getItemId(position: Int): Long = topics[position].key.hashCode().toLong()

    override fun containsItem(itemId: Long): Boolean = topics.any { it.key.hashCode().toLong() == itemId }

    override fun createFragment(position: Int): Fragment = TopicPageFragment.newInstance(topics[position].key)
}
