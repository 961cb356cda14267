package com.zenravio.sankuo.nearme.gamecenter;

public final class R {

	private R() {}

	public static final class color {
		
		public static final int black = 2130968606;
		public static final int colorAccent = 2130968618;
		public static final int colorPrimary = 2130968619;
		public static final int colorPrimaryDark = 2130968620;
		public static final int purple_200 = 2130968696;
		public static final int purple_500 = 2130968697;
		public static final int purple_700 = 2130968698;
		public static final int teal_200 = 2130968724;
		public static final int teal_700 = 2130968725;
		public static final int white = 2130968734;
		
		private color() {}
	}
	public static final class dimen {
		
		public static final int fab_margin = 2131034198;
		
		private dimen() {}
	}
	public static final class drawable {
		
		public static final int ic_launcher_background = 2131099786;
		public static final int ic_launcher_foreground = 2131099787;
		public static final int icon = 2131099788;
		
		private drawable() {}
	}
	public static final class layout {
		
		public static final int activity_main = 2131296284;
		
		private layout() {}
	}
	public static final class mipmap {
		
		public static final int ic_launcher = 2131361801;
		public static final int ic_launcher_round = 2131361802;
		
		private mipmap() {}
	}
	public static final class string {
		
		public static final int APPID = 2131427328;
		public static final int agent = 2131427397;
		public static final int app_info_card = 2131427398;
		public static final int app_info_exit = 2131427399;
		public static final int app_info_n = 2131427400;
		public static final int app_info_y = 2131427401;
		public static final int app_name = 2131427402;
		public static final int app_name_cn = 2131427403;
		public static final int app_name_en = 2131427404;
		public static final int channel = 2131427409;
		public static final int globalvar = 2131427413;
		public static final int package_app = 2131427415;
		public static final int package_name = 2131427416;
		public static final int panda0_net_errorX = 2131427417;
		public static final int sdk_name = 2131427463;
		
		private string() {}
	}
	public static final class style {
		
		public static final int AppBaseTheme = 2131492869;
		public static final int AppTheme = 2131492870;
		public static final int AppTheme1 = 2131492879;
		public static final int AppTheme_Launcher = 2131492872;
		public static final int AppTheme_Launcher1 = 2131492873;
		public static final int AppTheme_Launcher_Spl = 2131492874;
		public static final int AppTheme_Launcher_apliction = 2131492875;
		public static final int AppTheme_Launcher_apliction2 = 2131492876;
		public static final int Theme_Comnpcsankuonearmegamecenter = 2131493141;
		public static final int Theme_Dialog2 = 2131493142;
		public static final int Theme_Sankuo_AppBarOverlay = 2131493143;
		public static final int Theme_Sankuo_PopupOverlay = 2131493144;
		public static final int panda0_web_dialog = 2131493233;
		
		private style() {}
	}
	public static final class xml {
		
		public static final int network_security_config = 2131623936;
		
		private xml() {}
	}
}
