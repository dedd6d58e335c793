package sss.openstar.util

/** The type class that ties a balance ledger to the currency `C` its amounts are in. */
trait AmountBuilder[C]
