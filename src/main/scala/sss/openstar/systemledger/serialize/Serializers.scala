/*
 * Exposes the three system-ledger serializers as implicits, so mixing in the trait or importing
 * from its object supplies a Serializer for each message.
 */
package sss.openstar.systemledger.serialize

import sss.ancillary.Serialize._
import sss.openstar.systemledger.{CancelUpdate, PreparedToUpdate, UpdateNotification}

trait Serializers {

  implicit val UpdateNotificationS: Serializer[UpdateNotification] = UpdateNotificationSerializer
  implicit val PreparedToUpdateS: Serializer[PreparedToUpdate] = PreparedToUpdateSerializer

  implicit val cancelUpdateS: Serializer[CancelUpdate] = CancelUpdateSerializer
}

object Serializers extends Serializers
