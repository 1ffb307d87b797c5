package com.xd.intl.payment;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int iv_close = 2131230934;
        public static int tv_price = 2131231218;
        public static int tv_product_name_title = 2131231220;
        public static int tv_title = 2131231235;
        public static int tv_content = 2131231192;
        public static int tv_cancel_button = 2131231188;
        public static int tv_confirm_button = 2131231191;
        public static int iv_pay_qr_code = 2131230947;
        public static int iv_pay_channel_logo = 2131230946;
        public static int tv_pay_channel_name = 2131231213;
        public static int containerWebView = 2131230853;
        public static int btn_pay_confirm = 2131230809;
        public static int ll_pay_channel_container = 2131230980;
        public static int ll_web_error = 2131230995;
        public static int tv_error_tips = 2131231202;
        public static int ll_order_expired_tips = 2131230979;
        public static int iv_ios_refund_warning_tips = 2131230942;
        public static int tv_open_scan_pay_title = 2131231211;
        public static int tv_recommend_flag = 2131231222;
        public static int ll_content_container = 2131230969;
        public static int ll_title_container = 2131230991;
        public static int web_container = 2131231261;
        public static int netErrorView = 2131231016;
        public static int netErrorTextView = 2131231015;

        // Refund Page
        public static int orderIdTextView = 2131231030;
        public static int priceTextView = 2131231041;
        public static int repayTextView = 2131231055;

    }

    public static final class drawable {
        private drawable() {
        }

        public static int selector_pay_channel_button_bg = 2131165419;
        public static int shape_solid_fafafa_corner_top_6dp = 2131165423;
        public static int icon_order_expired_tips = 2131165372;
        public static int xdg_shape_cn_pay_scan_qrcode_outline_1dp = 2131165550;
        public static int shape_bg_pay_method_recommend_flag = 2131165421;

        public static int logo_tap_payment = 2131165391;
        public static int xdg_repay_button_bg = 2131165547;
        public static int icon_alipay = 2131165363;
        public static int icon_wxpay = 2131165385;
        public static int icon_union_pay = 2131165381;
        public static int icon_alipay_scan = 2131165364;
        public static int icon_wechat_scan = 2131165384;
        public static int icon_refund_warning_tips = 2131165378;

    }

    public static final class layout {
        private layout() {
        }

        public static int dialog_payment_result_confirm = 2131427393;
        public static int dialog_cn_scan_qr_code_pay = 2131427390;
        public static int dialog_inline_web_pay = 2131427391;
        public static int dialog_checkout = 2131427389;
        public static int xdg_pay_item_cn_native_pay_channel = 2131427468;
        public static int xdg_dialog_web_pay_cn = 2131427466;


        public static int xdg_pay_itemview_refund_product = 2131427470;
        public static int xdg_pay_itemview_ios_refund_remind = 2131427469;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int dimen_134dp = 2131099840;
        public static int dimen_402dp = 2131099841;
        public static int dimen_256dp = 2131099842;
        public static int dimen_343dp = 2131099843;
        public static int dimen_156dp = 2131099844;
        public static int dimen_40dp = 2131099845;
        public static int dimen_48dp = 2131099846;
    }

}
