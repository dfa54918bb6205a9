/*
 * Shows a full-screen implicit list titled "Engineering Menu" whose entries are the labels in
 * URL_NAMES. URL holds a second array of addresses, numbered by the trailing comments in the same
 * order as the labels. Both arrays are public and static, so other classes can read them without
 * an instance.
 */
package com.lorvozo.globallauncher.ui;

import javax.microedition.lcdui.List;

/**
 * Implicit list, so picking an entry fires the select command at once. Its entries are
 * URL_NAMES.
 */
public class EscapeScreen extends List {

    /**
     * Holds 21 entries, matching the 21 labels in URL_NAMES position for position. The trailing
     * comments give each entry's index, so a reorder here must also be made in URL_NAMES.
     */
    public static final String URL[] = {
        "http://test.launcher.example/users/tester/il2/teaser_alwaystrue_deletetrue.xml", // 0
        "http://test.launcher.example/users/tester/il2/teaser_alwaysfalse_deletefalse.xml", // 1
        "http://test.launcher.example/users/tester/il2/teaser_alwaystrue_deletefalse.xml", // 2
        "http://test.launcher.example/users/tester/il2/teaser_alwaystrue_deletefalse_sub.xml", // 3
        "http://test.launcher.example/users/tester/il2/teaser_alwaysfalse_deletetrue.xml", // 4
        "http://test.launcher.example/users/tester/il2/disable.xml", // 5
        "http://test.launcher.example/users/tester/il2/appupgrade.xml", // 6
        "http://www.devlab.example/tester/qa/il/vendor/heartbeat/301.php", // 7
        "http://test.launcher.example/users/tester/il2/it/IT_long.xml", // 8
        "http://test.launcher.example/users/tester/il2/dk/DK.xml", // 9
        "http://www.devlab.example/tester/qa/il/it/IT_long.xml", // 10
        "http://test.launcher.example/users/tester/il2/IT_nowhitelist.xml", // 11
        "http://www.devlab.example/tester/qa/il/vendor/heartbeat/500.php", // 12
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_1a.xml", // 13
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_1b.xml", // 14
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_1bb.xml", // 15
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_1c.xml", // 16
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_1d.xml", // 17
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_2a.xml", // 18
        "http://www.devlab.example/tester/qa/il/test/example_teaser_shortcut_2b.xml", // 19
        "http://test.launcher.example/users/tester/il2/upgrade_test.xml"
    };
    /**
     * Passed as the list's entries, so list index i shows URL_NAMES[i]; the labels must be
     * non-null, or the List constructor throws NullPointerException.
     */
    public static final String[] URL_NAMES = {
        "T1 true/true",
        "T1 false/false",
        "T1 true/false",
        "T1 true/false (sub)",
        "T1 false/true",
        "Disable",
        "Appupgrade TEST",
        "Redirect",
        "IT",
        "DK",
        "IT GDO",
        "IT NOT whitelist",
        "Try Server Error",
        "Teaser ID 1 (a)",
        "Teaser ID 1 (always)",
        "Teaser ID 1 (replace)",
        "Teaser ID 1 (c installed)",
        "Teaser ID 1 (d was installed)",
        "Teaser ID 2 (a)",
        "Teaser ID 2 (b)",
        "Upgrade"
    };

    public EscapeScreen() {
        // A null image array gives text-only entries.
        super("Engineering Menu", List.IMPLICIT, URL_NAMES, null);
    }
}
