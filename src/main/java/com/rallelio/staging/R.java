package com.rallelio.staging;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int accept_continue=0x7f0d001b;
        public static int accept_document=0x7f0d001c;
        public static int adult_confirm=0x7f0d001d;
        public static int ai_badge=0x7f0d001e;
        public static int ai_chat_notice=0x7f0d001f;
        public static int ai_notice=0x7f0d0020;
        public static int ai_permissions=0x7f0d0021;
        public static int ai_unavailable=0x7f0d0022;
        public static int alias=0x7f0d0023;
        public static int app_name=0x7f0d0029;
        public static int approved_sign_in_help=0x7f0d002a;
        public static int auth_intro=0x7f0d002b;
        public static int back=0x7f0d002c;
        public static int bio=0x7f0d002d;
        public static int birth_date=0x7f0d002e;
        public static int cancel=0x7f0d0036;
        public static int choose_photo=0x7f0d0037;
        public static int city=0x7f0d0038;
        public static int city_detected=0x7f0d0039;
        public static int city_detection_failed=0x7f0d003a;
        public static int coming_soon=0x7f0d003d;
        public static int community=0x7f0d0050;
        public static int continue_label=0x7f0d0052;
        public static int conversation=0x7f0d0053;
        public static int create_account=0x7f0d0054;
        public static int crop_help=0x7f0d0055;
        public static int crop_title=0x7f0d0056;
        public static int dating=0x7f0d0057;
        public static int delete=0x7f0d005b;
        public static int detect_city=0x7f0d005c;
        public static int detecting_city=0x7f0d005d;
        public static int email=0x7f0d005f;
        public static int finish=0x7f0d0067;
        public static int friendship=0x7f0d0068;
        public static int gallery_photo=0x7f0d0069;
        public static int generic_error=0x7f0d006a;
        public static int have_account=0x7f0d006e;
        public static int home_intro=0x7f0d006f;
        public static int home_title=0x7f0d0070;
        public static int initiative_permission=0x7f0d0073;
        public static int interests_intro=0x7f0d0074;
        public static int interests_title=0x7f0d0075;
        public static int invite_help=0x7f0d0076;
        public static int invite_optional=0x7f0d0077;
        public static int legal_intro=0x7f0d0078;
        public static int legal_not_ready=0x7f0d0079;
        public static int legal_title=0x7f0d007a;
        public static int location_explanation=0x7f0d007b;
        public static int location_permission_denied=0x7f0d007c;
        public static int logout=0x7f0d007d;
        public static int make_primary=0x7f0d00c0;
        public static int market_intro=0x7f0d00c1;
        public static int market_title=0x7f0d00c2;
        public static int marketing_off=0x7f0d00c3;
        public static int memory_permission=0x7f0d00c4;
        public static int message_label=0x7f0d00c5;
        public static int messages_privacy=0x7f0d00c6;
        public static int moderation_approved=0x7f0d00c7;
        public static int moderation_pending=0x7f0d00c8;
        public static int moderation_rejected=0x7f0d00c9;
        public static int moderation_removed=0x7f0d00ca;
        public static int moderation_state=0x7f0d00cb;
        public static int move_down=0x7f0d00cc;
        public static int move_up=0x7f0d00cd;
        public static int need_account=0x7f0d00cf;
        public static int no_agents=0x7f0d00d0;
        public static int password=0x7f0d00d2;
        public static int password_confirm=0x7f0d00d3;
        public static int password_hint=0x7f0d00d4;
        public static int password_mismatch=0x7f0d00d5;
        public static int pending_approval=0x7f0d00d6;
        public static int photo_decode_error=0x7f0d00d7;
        public static int photos_intro=0x7f0d00d8;
        public static int photos_privacy=0x7f0d00d9;
        public static int photos_privacy_title=0x7f0d00da;
        public static int photos_title=0x7f0d00db;
        public static int preferences_title=0x7f0d00dc;
        public static int primary_photo=0x7f0d00dd;
        public static int privacy_default=0x7f0d00de;
        public static int profile_title=0x7f0d00df;
        public static int ready_body=0x7f0d00e2;
        public static int ready_title=0x7f0d00e3;
        public static int relationships=0x7f0d00e4;
        public static int reminders_permission=0x7f0d00e5;
        public static int safety_body=0x7f0d00e6;
        public static int save_continue=0x7f0d00e7;
        public static int select_birth_date=0x7f0d00e9;
        public static int send_message=0x7f0d00eb;
        public static int sign_in=0x7f0d00ec;
        public static int skip_for_now=0x7f0d00ed;
        public static int step_progress=0x7f0d00f3;
        public static int talk_now=0x7f0d00f6;
        public static int use_photo=0x7f0d00fa;
        public static int visibility_contacts=0x7f0d00fb;
        public static int visibility_private=0x7f0d00fc;
        public static int visibility_public=0x7f0d00fd;
    }

    public static final class style {
        private style() {}
        public static int Theme_Rallelio=0x7f0e010e;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config=0x7f100000;
    }
}
