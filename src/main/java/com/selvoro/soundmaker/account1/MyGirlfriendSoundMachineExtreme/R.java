package com.selvoro.soundmaker.account1.MyGirlfriendSoundMachineExtreme;

public final class R {
    public static final class array {
        public static final int spinner_sound_key=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int main=0x7f020001;
    }
    public static final class id {
        public static final int FrameLayoutInput=0x7f080003;
        public static final int FrameLayoutSensivity=0x7f08000c;
        public static final int FrameLayoutSound=0x7f08000a;
        public static final int LinearLayoutAll=0x7f080001;
        public static final int LinearLayoutMain=0x7f080002;
        public static final int LinearLayoutWebView=0x7f08000e;
        public static final int ScrollViewMain=0x7f080000;
        public static final int SeekBarSensivity=0x7f08000d;
        public static final int SpinnerSound=0x7f08000b;
        public static final int ToggleButton01=0x7f080004;
        public static final int ToggleButton02=0x7f080006;
        public static final int ToggleButton03=0x7f080008;
        public static final int ToggleButtonMove=0x7f080007;
        public static final int ToggleButtonSound=0x7f080005;
        public static final int ToggleButtonTouch=0x7f080009;
        public static final int WebViewMainAd=0x7f08000f;
        public static final int WebViewMainFooter=0x7f080010;
        public static final int group01=0x7f080011;
        public static final int op_exit=0x7f080013;
        public static final int op_more=0x7f080012;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class raw {
        public static final int sound0=0x7f040000;
        public static final int sound1=0x7f040001;
        public static final int sound2=0x7f040002;
        public static final int sound3=0x7f040003;
        public static final int sound4=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_version=0x7f050001;
        public static final int no_conn=0x7f050003;
        public static final int op_exit=0x7f050005;
        public static final int op_more=0x7f050004;
        public static final int spinner_sound_title=0x7f050002;
    }
}
