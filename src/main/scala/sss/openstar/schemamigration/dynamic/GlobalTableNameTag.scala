package sss.openstar.schemamigration.dynamic

/** Tells apart the tables of one chain's ledgers from another's: it ends their names. */
case class GlobalTableNameTag(tag: String)
