/*
 * Child row for one Rule. It is titled by resolving the rule's title resource through the
 * application instance at construction, and it carries optional time ranges and secondary-location
 * details set later.
 */
package com.veldevan.aftermarket.app.poi.accordion.models

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.Rule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange

class RuleChildItem(val rule : Rule, type : Int, tag : Int = -1)
  : SelectableChildItem(MyApplication.getInstance().getString(rule.title), type, tag)
{
  var timeRanges : List<PNTimeRange>? = null
  var secondaryLocationId : Long? = null
  var secondaryLocationName : String? = null
  var timeToReachSecondaryLocation : Long? = null
}
