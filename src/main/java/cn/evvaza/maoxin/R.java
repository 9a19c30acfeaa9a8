package cn.evvaza.maoxin;

/** 手写的资源 ID 常量 */
public final class R {
    public static final class raw {
        public static final int qym_ring = 0x7f030000;
        public static final int qym_snd_ai_done = 0x7f030001;
        public static final int qym_snd_app_start = 0x7f030002;
        public static final int qym_snd_call_end = 0x7f030003;
        public static final int qym_snd_call_in = 0x7f030004;
        public static final int qym_snd_missed = 0x7f030005;
        public static final int qym_snd_msg = 0x7f030006;
        public static final int qym_snd_msg_at = 0x7f030007;
        public static final int qym_snd_notice = 0x7f030008;
        public static final int qym_snd_pay_ok = 0x7f030009;
        public static final int qym_snd_redbag = 0x7f03000A;
    }
    public static final class drawable {
        public static final int splash_full = 0x7f010000;
        public static final int splash_logo  = 0x7f010001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
