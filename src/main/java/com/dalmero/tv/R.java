package com.dalmero.tv;

public final class R {

	private R() {}

	public static final class string {
		private string() {}

		public static int app_name = 0x7f0a0001;
		public static int upd_allow = 0x7f0a000a;
		public static int upd_downloading = 0x7f0a000b;
		public static int upd_failed = 0x7f0a000c;
		public static int upd_invalid = 0x7f0a000d;
	}

	public static final class color {
		private color() {}

		public static int bg = 0x7f020002;
		public static int ic_bg = 0x7f020005;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_fg = 0x7f040006;
		public static int tv_banner = 0x7f040014;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f080000;
	}

	public static final class raw {
		private raw() {}

		public static int ssl_com_ev_root_ecc_2016 = 0x7f090000;
		public static int ssl_com_ev_root_rsa_r2_2017 = 0x7f090001;
		public static int ssl_com_root_ecc_2016 = 0x7f090002;
		public static int ssl_com_root_rsa_2016 = 0x7f090003;
		public static int ssl_com_tls_ecc_root_2022 = 0x7f090004;
		public static int ssl_com_tls_rsa_root_2022 = 0x7f090005;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f0b0000;
	}

	public static final class xml {
		private xml() {}

		public static int file_paths = 0x7f0d0000;
		public static int network_security_config = 0x7f0d0001;
	}
}
