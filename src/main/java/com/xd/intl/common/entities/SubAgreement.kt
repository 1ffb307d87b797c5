package com.xd.intl.common.entities

/** One agreement of the server's agreement config: its type (e.g. "terms-of-service") and page. */
class SubAgreement(val type: String?, val url: String?)

/** The server's agreement config (v2): the agreements a sign-in screen links to. */
class AgreementConfigV2(val agreements: List<SubAgreement>?)
