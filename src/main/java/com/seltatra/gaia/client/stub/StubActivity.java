/*
 * Provides an activity that ends itself as soon as it is created, and sixty-four empty subclasses,
 * C0 through C63, that inherit that behaviour under distinct class names. The only logic is the
 * base onCreate. It lets the platform set the activity up, then asks for it to finish, so no
 * layout is ever set and nothing of its own is shown.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.os.Bundle;

/**
 * The stub a guest activity runs in. One nested class per stub process (LogTags names them); the guest side swaps in the
 * guest activity before this class would run, so an instance only appears for a stub intent
 * that carries no guest intent, and it closes at once.
 */
public class StubActivity extends Activity {

    /**
     * Every nested subclass inherits this method unchanged, so editing it changes all sixty-four
     * classes at once. A subclass that needs different handling would have to override it itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This call has to stay in the override. The platform throws when an Activity's onCreate
        // override returns without calling the superclass method, so removing it would crash every
        // subclass on launch.
        super.onCreate(savedInstanceState);
        // Calling finish here, before any content view is set, ends the activity during its
        // creation, so it never displays a layout of its own.
        finish();
    }

    /**
     * Each subclass declares nothing and exists only as a separate class name. Its behaviour is
     * exactly the base onCreate above.
     */
    public static class C0 extends StubActivity {
    }
    public static class C1 extends StubActivity {
    }
    public static class C2 extends StubActivity {
    }
    public static class C3 extends StubActivity {
    }
    public static class C4 extends StubActivity {
    }
    public static class C5 extends StubActivity {
    }
    public static class C6 extends StubActivity {
    }
    public static class C7 extends StubActivity {
    }
    public static class C8 extends StubActivity {
    }
    public static class C9 extends StubActivity {
    }
    public static class C10 extends StubActivity {
    }
    public static class C11 extends StubActivity {
    }
    public static class C12 extends StubActivity {
    }
    public static class C13 extends StubActivity {
    }
    public static class C14 extends StubActivity {
    }
    public static class C15 extends StubActivity {
    }
    public static class C16 extends StubActivity {
    }
    public static class C17 extends StubActivity {
    }
    public static class C18 extends StubActivity {
    }
    public static class C19 extends StubActivity {
    }
    public static class C20 extends StubActivity {
    }
    public static class C21 extends StubActivity {
    }
    public static class C22 extends StubActivity {
    }
    public static class C23 extends StubActivity {
    }
    public static class C24 extends StubActivity {
    }
    public static class C25 extends StubActivity {
    }
    public static class C26 extends StubActivity {
    }
    public static class C27 extends StubActivity {
    }
    public static class C28 extends StubActivity {
    }
    public static class C29 extends StubActivity {
    }
    public static class C30 extends StubActivity {
    }
    public static class C31 extends StubActivity {
    }
    public static class C32 extends StubActivity {
    }
    public static class C33 extends StubActivity {
    }
    public static class C34 extends StubActivity {
    }
    public static class C35 extends StubActivity {
    }
    public static class C36 extends StubActivity {
    }
    public static class C37 extends StubActivity {
    }
    public static class C38 extends StubActivity {
    }
    public static class C39 extends StubActivity {
    }
    public static class C40 extends StubActivity {
    }
    public static class C41 extends StubActivity {
    }
    public static class C42 extends StubActivity {
    }
    public static class C43 extends StubActivity {
    }
    public static class C44 extends StubActivity {
    }
    public static class C45 extends StubActivity {
    }
    public static class C46 extends StubActivity {
    }
    public static class C47 extends StubActivity {
    }
    public static class C48 extends StubActivity {
    }
    public static class C49 extends StubActivity {
    }
    public static class C50 extends StubActivity {
    }
    public static class C51 extends StubActivity {
    }
    public static class C52 extends StubActivity {
    }
    public static class C53 extends StubActivity {
    }
    public static class C54 extends StubActivity {
    }
    public static class C55 extends StubActivity {
    }
    public static class C56 extends StubActivity {
    }
    public static class C57 extends StubActivity {
    }
    public static class C58 extends StubActivity {
    }
    public static class C59 extends StubActivity {
    }
    public static class C60 extends StubActivity {
    }
    public static class C61 extends StubActivity {
    }
    public static class C62 extends StubActivity {
    }
    /**
     * This is the last of an unbroken run from C0, so each index from 0 to 63 names exactly one
     * class when appended to C. An index outside that range matches no class here.
     */
    public static class C63 extends StubActivity {
    }
}
