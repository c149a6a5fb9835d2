package com.zenvenor.quanminsifu360;

public final class R {

    public static final class drawable {
        public static final int qihoo360_a_bg = 2130837507;
        public static final int qihoo360_a_orange_icon = 2130837508;
        public static final int qihoo360_a_upglide = 2130837509;
    }

    public static final class id {
        public static final int FrameLayout1 = 2131165191;
        public static final int headup2 = 2131165190;
        public static final int headup_line = 2131165189;
        public static final int puchBigImg = 2131165188;
        public static final int puchIconImg = 2131165193;
        public static final int pushContentTV = 2131165198;
        public static final int pushTitleTV = 2131165196;
        public static final int pushTsTv = 2131165197;
        public static final int titleLayout = 2131165195;
        public static final int welfare_itemLayout = 2131165187;
        public static final int welfare_linearLayout = 2131165194;
        public static final int welfareframelayout_root = 2131165192;
    }

    public static final class layout {
        public static final int push_sdk_big_img_headup_view = 2130903041;
        public static final int push_sdk_big_img_view = 2130903042;
        public static final int push_sdk_icon_text_headup_view = 2130903043;
        public static final int push_sdk_icon_text_view = 2130903044;
    }

    public static final class xml {
        public static final int qihoo_game_sdk_authenticator = 2130968576;
        public static final int qihoo_game_sdk_sync_adapter = 2130968577;
    }
}
