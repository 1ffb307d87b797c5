package com.xd.intl.account.bean

/**
 * The server's answer to a code request: the seconds before another code may be asked for.
 */
class CodeSendResult(val resendTime: Int = 0)
