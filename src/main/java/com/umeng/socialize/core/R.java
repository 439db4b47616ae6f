package com.umeng.socialize.core;

public final class R { 
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static int umeng_socialize_back_icon = 2131231397;
		public static int umeng_socialize_btn_bg = 2131231398;
		public static int umeng_socialize_copy = 2131231399;
		public static int umeng_socialize_copyurl = 2131231400;
		public static int umeng_socialize_delete = 2131231401;
		public static int umeng_socialize_edit_bg = 2131231402;
		public static int umeng_socialize_menu_default = 2131231404;
		public static int umeng_socialize_more = 2131231405;
		public static int umeng_socialize_share_music = 2131231408;
		public static int umeng_socialize_share_video = 2131231409;
		public static int umeng_socialize_share_web = 2131231410;
	}

	public static final class id {
		private id() {}

		public static int progress_bar_parent = 2131362464;
		public static int root = 2131362495;
		public static int socialize_image_view = 2131362556;
		public static int socialize_text_view = 2131362557;
		public static int umeng_back = 2131362729;
		public static int umeng_del = 2131362730;
		public static int umeng_image_edge = 2131362731;
		public static int umeng_share_btn = 2131362732;
		public static int umeng_share_icon = 2131362733;
		public static int umeng_socialize_follow = 2131362734;
		public static int umeng_socialize_follow_check = 2131362735;
		public static int umeng_socialize_share_bottom_area = 2131362736;
		public static int umeng_socialize_share_edittext = 2131362737;
		public static int umeng_socialize_share_titlebar = 2131362738;
		public static int umeng_socialize_share_word_num = 2131362739;
		public static int umeng_socialize_titlebar = 2131362740;
		public static int umeng_title = 2131362741;
		public static int umeng_web_title = 2131362742;
		public static int webView = 2131362772;
	}

	public static final class layout {
		private layout() {}

		public static int socialize_share_menu_item = 2131558602;
		public static int umeng_socialize_oauth_dialog = 2131558611;
		public static int umeng_socialize_share = 2131558612;
	}

	public static final class string {
		private string() {}

		public static int umeng_socialize_sharetodouban = 2131952148;
		public static int umeng_socialize_sharetolinkin = 2131952149;
		public static int umeng_socialize_sharetorenren = 2131952150;
		public static int umeng_socialize_sharetosina = 2131952151;
		public static int umeng_socialize_sharetotencent = 2131952152;
		public static int umeng_socialize_sharetotwitter = 2131952153;
	}

	public static final class style {
		private style() {}

		public static int Theme_UMDefault = 2132017922;
		public static int umeng_socialize_popup_dialog = 2132018488;
	}
}
