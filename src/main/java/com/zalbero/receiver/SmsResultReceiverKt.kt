@file:JvmName("SmsResultReceiverKt")

package com.zalbero.receiver

/** Known carrier sender identifiers */
internal val CARRIER_SENDERS = setOf(
    "EVCPLUS", "EVC", "Hormuud", "HORMUUD",
    "711", "712", "710",
    "WAAFI", "15020", "15030",
)

/** Body keywords that indicate a carrier response message */
internal val CARRIER_KEYWORDS = setOf(
    "EVCPLUS", "evcplus", "EVC-PLUS", "evc-plus",
    "uwareejisay", "Uwareejisay", "uwareeji",
    "lacag", "Lacag", "Haraagaagu", "haraagaagu",
    "WAAFI", "waafi",
    "Hormuud", "HORMUUD",
)

internal const val TAG = "SmsResultReceiver"
