/*
 * Stand-in for the ad service's advert formats (the ad service is not served): the one format the
 * topic pages ask for.
 */
package ads

enum class AdFormat { Teaser }
