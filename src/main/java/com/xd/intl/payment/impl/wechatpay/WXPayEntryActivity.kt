/*
 * Receives WeChat's reply after a payment, turns a pay response into one of three action ids sent
 * on the local broadcast channel named by WX_BROAD_CAST_NAME, and then closes without an
 * animation. onCreate, or onNewIntent when the instance is reused, hands the incoming intent to
 * the WeChat API object, which reports back through onResp. A receiver registered in onCreate and
 * removed in onDestroy registers the app id again when WeChat broadcasts its refresh action.
 * WechatPayTaskImpl listens for the action ids and the channel name defined in the companion.
 */
package com.xd.intl.payment.impl.wechatpay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDLogger

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created in onCreate from the configured app id. It stays null if creation throws, so every
     * later use goes through a null check.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private var wxBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val xdConfig = XDConfigManager.getInstance().xdConfig
        val wxAppId = xdConfig?.weChatConfig?.appId
        try {
            wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true)
            // Decodes WeChat's data in the launching intent and reports it to this activity's
            // onResp.
            wxApi?.handleIntent(intent, this)
        } catch (ex: Exception) {
            XDLogger.e("wxApi handleIntent exception: " + ex.message)
        }
        // Re-register the app when WeChat asks its clients to refresh
        wxBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    wxApi?.registerApp(wxAppId)
                } catch (e: Exception) {
                    XDLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e.message)
                }
            }
        }
        val filter = IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP)
        // From API 33 a runtime receiver must be declared exported or not exported. Exported lets
        // the refresh broadcast from the WeChat app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxBroadcastReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(wxBroadcastReceiver, filter)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Updates getIntent() to the newest intent before it is handled.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        XDLogger.i("wechat pay onResp type: " + resp?.type + ", errCode: " + resp?.errCode)
        // Only pay responses are broadcast. A null response or any other type skips the broadcast,
        // but the activity still finishes below.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // ERR_OK sends 1 and ERR_USER_CANCEL sends -2. Any other code sends -1, with errStr
            // under the "msg" key.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME).sendBroadcast(RESULT_ACTION_SUCCESS)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME).sendBroadcast(RESULT_ACTION_CANCEL)
                }
                else -> {
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME).sendBroadcast(RESULT_ACTION_FAILED, mapOf("msg" to resp.errStr))
                }
            }
        }
        // Zero animation ids make finish() close the screen with no transition. API 34 uses
        // overrideActivityTransition in place of overridePendingTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
    }


    override fun onDestroy() {
        wxBroadcastReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    companion object {
        /**
         * WechatPayTaskImpl maps 1 to result code 0, -2 to 1 and any other id to -1.
         */
        const val RESULT_ACTION_SUCCESS = 1
        const val RESULT_ACTION_CANCEL = -2
        const val RESULT_ACTION_FAILED = -1
        const val WX_BROAD_CAST_NAME = "broad_cast_wechat"
    }

}
