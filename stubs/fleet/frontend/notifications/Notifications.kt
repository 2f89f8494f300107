// Stand-in for the host IDE's notifications: each becomes an entity in the db.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.DbContext

enum class NotificationIcon { error }

val errorsCategory = "errors"

class Notification(val title: String, val text: String)

fun showNotification(category: String, title: String, icon: NotificationIcon, text: String) {
  DbContext.threadBound.impl += Notification(title, text)
}

fun createErrorNotification(text: String, title: String) = showNotification(errorsCategory, title, NotificationIcon.error, text)
