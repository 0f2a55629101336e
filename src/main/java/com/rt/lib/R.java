package com.rt.lib;

public final class R {
    private R(){}

    public static final class drawable {
        public static final int cc_bg_edittext_parent=0x7f040000;
        public static final int cc_done_button_normal=0x7f040001;
        public static final int cc_done_button_pressed=0x7f040002;
        public static final int cc_done_button_selector=0x7f040003;
        public static final int cc_edittext_cusor=0x7f040004;
        public static final int cc_edittext_line=0x7f040005;

        private drawable(){}
    }
    public static final class id {
        public static final int editbox_done=0x7f050015;
        public static final int editbox_layout=0x7f050016;
        public static final int editbox_text=0x7f050017;
        public static final int game_view=0x7f05001f;

        private id(){}
    }
    public static final class layout {
        public static final int cc_game_view_layout=0x7f070000;

        private layout(){}
    }

    public static final class string{

        public static final int done=0x7f090002;
        public static final int go=0x7f090003;
        public static final int next=0x7f090004;
        public static final int search=0x7f090005;
        public static final int send=0x7f090006;

        private string(){}
    }
}
