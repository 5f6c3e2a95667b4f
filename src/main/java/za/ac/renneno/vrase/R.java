package za.ac.renneno.vrase;

public final class R {
    private R() {}

    public static final class color { private color() {} 
        public static int ic_launcher_background = 0x7f050062;
        public static int bg = 0x7f050022;
        public static int panel = 0x7f0502f4;
        public static int accent = 0x7f050019;
        public static int danger = 0x7f050031;
        public static int text = 0x7f05030a;
        public static int muted = 0x7f0502f1;
        public static int scrim = 0x7f0502ff;
    }
    public static final class drawable { private drawable() {} 
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int dot_recording = 0x7f070086;
        public static int ic_tile_record = 0x7f07009b;
    }
    public static final class id { private id() {} 
        public static int title = 0x7f0801e7;
        public static int timer = 0x7f0801e6;
        public static int status = 0x7f0801c1;
        public static int recordingDot = 0x7f08016f;
        public static int emptyState = 0x7f0800b2;
        public static int levelBar = 0x7f0800f2;
        public static int transcriptScroll = 0x7f0801ef;
        public static int transcript = 0x7f0801ee;
        public static int resultCard = 0x7f080173;
        public static int resultTitle = 0x7f080174;
        public static int resultBody = 0x7f080172;
        public static int emailTo = 0x7f0800b0;
        public static int doneButton = 0x7f08009d;
        public static int emailButton = 0x7f0800af;
        public static int recordButton = 0x7f08016e;
        public static int settingsButton = 0x7f080199;
        public static int folderButton = 0x7f0800c8;
        public static int settingsCard = 0x7f08019a;
        public static int setLanguage = 0x7f080196;
        public static int setSegment = 0x7f080198;
        public static int setRetention = 0x7f080197;
        public static int setKeepAudio = 0x7f080195;
        public static int setCompress = 0x7f080193;
        public static int setGlossary = 0x7f080194;
        public static int setupCard = 0x7f08019e;
        public static int setupBody = 0x7f08019c;
        public static int setupButton = 0x7f08019d;
        public static int setupProgress = 0x7f08019f;
        public static int settingsClose = 0x7f08019b;
    }
    public static final class layout { private layout() {} 
        public static int activity_main = 0x7f0b001c;
    }
    public static final class mipmap { private mipmap() {} 
        public static int ic_launcher = 0x7f0d0000;
    }
    public static final class string { private string() {} 
        public static int app_name = 0x7f0f001c;
        public static int bad_email = 0x7f0f001e;
        public static int start = 0x7f0f00ce;
        public static int tile_start = 0x7f0f00d1;
        public static int tile_stop = 0x7f0f00d2;
        public static int tile_sub_idle = 0x7f0f00d3;
        public static int tile_sub_recording = 0x7f0f00d4;
        public static int title_hint = 0x7f0f00d5;
        public static int transcript_missing = 0x7f0f00d6;
        public static int empty_state = 0x7f0f003b;
        public static int no_email_app = 0x7f0f00b4;
        public static int not_exported = 0x7f0f00b5;
        public static int email_hint = 0x7f0f0039;
        public static int email_body = 0x7f0f0037;
        public static int email_chooser = 0x7f0f0038;
        public static int email_transcript = 0x7f0f003a;
        public static int exported_to = 0x7f0f003e;
        public static int crash_title = 0x7f0f0032;
        public static int finishing = 0x7f0f0042;
        public static int saved = 0x7f0f00c1;
        public static int ready = 0x7f0f00bc;
        public static int ready_offline = 0x7f0f00bd;
        public static int folder_set = 0x7f0f0044;
        public static int folder_none = 0x7f0f0043;
        public static int needs_microphone = 0x7f0f00b3;
        public static int stop = 0x7f0f00d0;
        public static int settings = 0x7f0f00c9;
        public static int done = 0x7f0f0033;
        public static int setup_title = 0x7f0f00cb;
        public static int setup_body = 0x7f0f00ca;
        public static int download = 0x7f0f0034;
        public static int download_failed = 0x7f0f0035;
        public static int downloading = 0x7f0f0036;
        public static int glossary_label = 0x7f0f0047;
        public static int glossary_hint = 0x7f0f0046;
        public static int glossary_help = 0x7f0f0045;
        public static int lang_auto = 0x7f0f004c;
        public static int lang_en = 0x7f0f004d;
        public static int lang_fr = 0x7f0f004e;
        public static int segment_off = 0x7f0f00c8;
        public static int segment_minutes = 0x7f0f00c7;
        public static int segment_label = 0x7f0f00c6;
        public static int retention_never = 0x7f0f00c0;
        public static int retention_days = 0x7f0f00be;
        public static int retention_label = 0x7f0f00bf;
        public static int keep_audio = 0x7f0f004b;
        public static int compress_audio = 0x7f0f0030;
        public static int compress_help = 0x7f0f0031;
        public static int on_device_at = 0x7f0f00b6;
    }
    public static final class xml { private xml() {} 
        public static int file_paths = 0x7f120000;
    }
    public static final class style { private style() {} 
        public static int Theme_Vrase = 0x7f100274;
    }
}
