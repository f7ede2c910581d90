/*
 * Holds Android string resource identifiers as int constants in one nested class. They cover
 * labels for audio channel layouts, audio and text roles, audio description, and player control
 * descriptions. Each value is only meaningful against the resource table it was taken from.
 */
package com.draratro.audio.tracks;

public final class ResourceIds {
    /**
     * Final class of static constants; the bf_ ids are track labels and the exo_ ids are control
     * descriptions.
     */
    public static final class StringIds {

        public static final int bf_audio_channel_5_1 = 2131296433;
        public static final int bf_audio_channel_6_1 = 2131296434;
        public static final int bf_audio_channel_7_1 = 2131296435;
        public static final int bf_audio_channel_stereo = 2131296436;
        public static final int bf_audio_description = 2131296437;
        public static final int bf_audio_role_commentary = 2131296438;
        public static final int bf_audio_role_dub = 2131296439;

        /**
         * Text-track labels for audio description and for caption, commentary, hearing-impaired
         * and subtitle roles.
         */
        public static final int bf_text_audio_description = 2131296440;
        public static final int bf_text_role_caption = 2131296441;
        public static final int bf_text_role_commentary = 2131296442;
        public static final int bf_text_role_deaf_and_hard_of_hearing = 2131296443;
        public static final int bf_text_role_subtitle = 2131296444;

        public static final int exo_controls_fastforward_description = 2131296295;
        public static final int exo_controls_next_description = 2131296296;
        public static final int exo_controls_pause_description = 2131296297;
        public static final int exo_controls_play_description = 2131296298;
        public static final int exo_controls_previous_description = 2131296299;
        public static final int exo_controls_repeat_all_description = 2131296300;
        public static final int exo_controls_repeat_off_description = 2131296301;
        public static final int exo_controls_repeat_one_description = 2131296302;
        public static final int exo_controls_rewind_description = 2131296303;
        public static final int exo_controls_stop_description = 2131296304;
    }

}
