package com.evvenix.anzoplayer;

/**
 * The fields here are static but not final. They are not compile-time constants, so they cannot
 * serve as switch case labels.
 */
public final class R {

	public static final class styleable {
		/**
		 * Array order is a contract. Position 0 holds attr.buttonBarStyle's value and position 1
		 * holds attr.buttonBarButtonStyle's value.
		 */
		public static final int[] ButtonBarContainerTheme = { 0x7f010000, 0x7f010001 };

		/**
		 * This index and the one below point into ButtonBarContainerTheme. Reordering that array
		 * requires swapping them to match.
		 */
		public static int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
		public static int ButtonBarContainerTheme_buttonBarStyle = 0;
	}

	/**
	 * All values in this class share the 0x7f08 prefix and run in sequence. A new entry should
	 * keep both the prefix and uniqueness.
	 */
	public static final class style {
		public static int MediaController_SeekBar = 0x7f080000; // 播放进度条

		public static int MediaController_Text = 0x7f080001; // 时间设置

		public static int AppBaseTheme = 0x7f080002;

		public static int AppTheme = 0x7f080003;

		public static int FullscreenTheme = 0x7f080004;

		public static int ButtonBar = 0x7f080005;

		public static int ButtonBarButton = 0x7f080006;

		public static int default_font_14_white = 0x7f080007;

		public static int default_font_16_white = 0x7f080008;

		public static int FullscreenActionBarStyle = 0x7f080009;
	}

	/**
	 * All values here share the 0x7f07 prefix, sequential from 0x7f070000. Each must stay distinct
	 * within the class.
	 */
	public static final class string {
		public static int vitamio_library_app_name = 0x7f070000;

		public static int vitamio_init_decoders = 0x7f070001;

		public static int permission_group_tools_label = 0x7f070002;

		public static int permission_group_tools_description = 0x7f070003;

		public static int permission_receive_messages_label = 0x7f070004;

		public static int permission_receive_messages_description = 0x7f070005;

		public static int permission_write_providers_label = 0x7f070006;

		public static int permission_write_providers_description = 0x7f070007;

		public static int VideoView_error_title = 0x7f070008;
		public static int VideoView_error_text_invalid_progressive_playback = 0x7f070009;
		public static int VideoView_error_text_unknown = 0x7f07000a;
		public static int VideoView_error_button = 0x7f07000b;

		public static int mediacontroller_play_pause = 0x7f07000c;

		public static int app_name = 0x7f07000d;

		public static int dummy_button = 0x7f07000e;

		public static int dummy_content = 0x7f07000f;
	}

	/**
	 * A single entry; its value sits under the 0x7f05 prefix.
	 */
	public static final class raw {
		public static int libarm = 0x7f050001;
	}

	/**
	 * A single entry; its value sits under the 0x7f0a prefix.
	 */
	public static final class menu {
		public static int menu = 0x7f0a0001;
	}

	/**
	 * The values are not listed in numeric order; for example, 0x7f030048 comes before 0x7f030070
	 * and 0x7f030047. Check for clashes against all entries, not just neighbours.
	 */
	public static final class layout {
		public static int media_metadata = 0x7f030043; // 格式封装

		public static int mediacontroller_bottom = 0x7f030044; // 播放控制条

		public static int mediacontroller_top = 0x7f030048; // 从视频列表进入播放

		public static int videobuffer = 0x7f030070; // 视频缓冲状态

		public static int mediacontroller_slide_window = 0x7f030047; // 显示声音、亮度、快进

		public static int mediacontroller_quality_setting = 0x7f030046; //清晰度选择

		public static int mediacontroller_error_report = 0x7f030045;//报错界面

		public static int adpter_image_text = 0x7f030013;
	}

	/**
	 * All ids share the 0x7f0b prefix and are distinct but unordered. For example, textView
	 * (0x7f0b00cb) sits between 0x7f0b00cc and 0x7f0b00ce.
	 */
	public static final class id {
		public static int image = 0x7f0b0004;

		public static int setting = 0x7f0b0099;

		public static int mediacontroller_play_pause = 0x7f0b00cc; // 播放按钮

		public static int mediacontroller_time_current = 0x7f0b00cd; // 当前播放时间

		public static int textView = 0x7f0b00cb; // 分隔符

		public static int mediacontroller_time_total = 0x7f0b00ce; // 总时长

		public static int mediacontroller_seekbar = 0x7f0b00cf; // SeekBar

		public static int error_list = 0x7f0b00d1;

		public static int error_label = 0x7f0b00d0;

		public static int setting_popup = 0x7f0b00d2;

		public static int c_sd = 0x7f0b00d3;

		public static int c_hd = 0x7f0b00d4;

		public static int c_shd = 0x7f0b00d5;

		public static int d_sd = 0x7f0b00d6;

		public static int d_hd = 0x7f0b00d7;

		public static int d_shd = 0x7f0b00d8;

		public static int choose_episode_layout = 0x7f0b00e1;

		public static int control_top_root = 0x7f0b00de;

		public static int layout_left = 0x7f0b00df;

		public static int back_btn = 0x7f0b00e0;

		public static int episode_name = 0x7f0b00e2;

		public static int episode_num = 0x7f0b00e3;

		public static int layout_right = 0x7f0b00e4;

		public static int episode_setting = 0x7f0b00e6;

		public static int error_report = 0x7f0b00e5;

		public static int web_play = 0x7f0b00e7;

		public static int float_progress_layout = 0x7f0b00dc;

		public static int float_progress_text = 0x7f0b00dd;

		public static int float_volume_brightness_layout = 0x7f0b00d9;

		public static int float_volume_brightness_image = 0x7f0b00da;

		public static int float_volume_brightness_text = 0x7f0b00db;

		public static int submit = 0x7f0b0023;

		public static int image_text_layout = 0x7f0b0042;

		public static int text = 0x7f0b0043;

		public static int video_layout = 0x7f0b014d;

		public static int probar = 0x7f0b014f;

		public static int download_rate = 0x7f0b0151;

		public static int load_rate = 0x7f0b0152;

		public static int rate_layout = 0x7f0b0150;

		public static int exit = 0x7f0b0162;

		public static int buffer = 0x7f0b014e;
	}

	/**
	 * Every value here shares the 0x7f02 prefix and is distinct. A new entry must not reuse an
	 * existing low part.
	 */
	public static final class drawable {
		// 控制条背景
		public static int mediacontroller_bar_bg = 0x7f020059;

		// 播放按钮背景
		public static int mediacontroller_button = 0x7f02005a;

		public static int scrubber_control_normal_holo = 0x7f02009b;

		public static int scrubber_control_pressed_holo = 0x7f02009c;

		public static int scrubber_control_selector_holo = 0x7f02009d;

		public static int scrubber_control_focused_holo = 0x7f02009a;

		public static int scrubber_control_disabled_holo = 0x7f020099;

		public static int scrubber_primary_holo = 0x7f02009e;

		public static int scrubber_progress_horizontal_holo_dark = 0x7f02009f;

		public static int scrubber_track_holo_dark = 0x7f0200a1;

		public static int scrubber_secondary_holo = 0x7f0200a0;

		public static int play_button_normal_bg = 0x7f02007d;

		public static int play_button_press_bg = 0x7f02007e;

		public static int play_control_bg = 0x7f02007f;

		public static int play_button_icon_pause = 0x7f02007b;

		public static int play_button_icon_play = 0x7f02007c;

		public static int play_last_nor = 0x7f020080;

		public static int play_next_nor = 0x7f020082;

		public static int play_last_press = 0x7f020081;

		public static int play_next_press = 0x7f020083;

		public static int back_button = 0x7f020005;

		public static int mediacontroller_play = 0x7f02005c;

		public static int mediacontroller_pause = 0x7f02005b;

		// 全屏按钮根据播放状态变化的背景
		public static int mediacontroller_play_button_bg = 0x7f02005d;

		public static int mediacontroller_seekbar_progress = 0x7f020063;

		public static int mediacontroller_thumb_normal = 0x7f020066;

		public static int mediacontroller_thumb_press = 0x7f020067;

		public static int mediacontroller_progress_bar_ani = 0x7f02005e;

		public static int mediacontroller_seekbar_bg = 0x7f020062;

		public static int ic_launcher = 0x7f02003e;

		// 亮度进度条背景
		public static int video_brightness_bg = 0x7f0200d7;

		// 亮度图标显示
		public static int video_brightness_hint = 0x7f0200d8;

		// View背景
		public static int video_float_bg = 0x7f0200d9;

		// 播放时间背景
		public static int video_num_bg = 0x7f0200da;

		// 连接符号
		public static int video_num_front = 0x7f0200db;

		// 声音图片显示
		public static int video_sound_hint = 0x7f0200dc;

		// 静音显示
		public static int video_sound_no_hint = 0x7f0200dd;

		// 声音进度条背景
		public static int video_volumn_bg = 0x7f0200de;

		public static int mediacontroller_screen_fit = 0x7f020060;
		
		public static int mediacontroller_screen_size = 0x7f020061;
		
		//清晰度选择框点击按钮背景
		public static int mediacontroller_quality_setting_submit_button = 0x7f02005f;
		
		public static int mediacontroller_sreen_size_100 = 0x7f020064;
		
		//裁切按钮背景
		public static int mediacontroller_sreen_size_crop = 0x7f020065;
		
		
		public static int checkbox_checked = 0x7f020026;
		
		public static int checkbox_unchecked = 0x7f020027;
		
		public static int circle1 = 0x7f020028;
		
		//顶部状态条
		public static int mediacontroller_topbar_bg = 0x7f020068;
		
		
		public static int back_button_icon = 0x7f020006;
		
	}

	/**
	 * Values run 0x7f060000 through 0x7f060007 with no gaps, though they are listed out of order.
	 */
	public static final class color {
		// 主题背景
		public static int mediacontroller_bg_pressed = 0x7f060001;

		// 可以选择的按钮背景
		public static int mediacontroller_bg = 0x7f060002;

		public static int transparent = 0x7f060000;

		public static int black_overlay = 0x7f060003;

		public static int choose_bg = 0x7f060004;

		public static int black = 0x7f060005;
		
		//清晰度选择框嵌入背景色
		public static int quality_setting_submit_bg = 0x7f060006;
		
		//清晰度选择框背景色
		public static int quality_setting_bg = 0x7f060007; 
		
	}

	/**
	 * These two values are the same numbers held in styleable.ButtonBarContainerTheme. Changing
	 * either here requires changing the array too.
	 */
	public static final class attr {
		public static int buttonBarStyle = 0x7f010000;

		public static int buttonBarButtonStyle = 0x7f010001;
	}
}
