/*
 * Turns the activity_main layout into a typed holder of its views, so callers reach each view
 * through a field instead of looking it up by id. inflate builds the view tree from the layout and
 * hands its root to bind, and bind can also be called on a tree that already exists. bind finds
 * twenty-nine views under the root by id and fails on the first one absent. Only then does it call
 * the private constructor, which stores the root and every view. An instance keeps no other state
 * and, once built, only returns what it holds.
 */
package za.ac.renneno.vrase.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.ac.renneno.vrase.R;

/**
 * View binding for activity_main.xml. View ID fields/types must stay in
 * sync with that layout.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The top view of the bound tree. bind casts it to FrameLayout, so a layout whose root is
     * another view type fails there with ClassCastException, after every id lookup has already
     * passed.
     */
    @NonNull private final FrameLayout rootView;

    /**
     * Each public field holds the view found under the id of the same name, and its declared type
     * is the type bind expects that view to have.
     */
    @NonNull public final EditText title;
    @NonNull public final TextView timer;
    @NonNull public final TextView status;
    @NonNull public final View recordingDot;
    @NonNull public final TextView emptyState;
    @NonNull public final ProgressBar levelBar;
    @NonNull public final ScrollView transcriptScroll;
    @NonNull public final TextView transcript;
    @NonNull public final LinearLayout resultCard;
    @NonNull public final TextView resultTitle;
    @NonNull public final TextView resultBody;
    @NonNull public final EditText emailTo;
    @NonNull public final Button doneButton;
    @NonNull public final Button emailButton;
    @NonNull public final Button recordButton;
    @NonNull public final Button settingsButton;
    @NonNull public final Button folderButton;
    @NonNull public final ScrollView settingsCard;
    @NonNull public final Button settingsClose;
    @NonNull public final TextView setupBody;
    @NonNull public final Button setupButton;
    @NonNull public final LinearLayout setupCard;
    @NonNull public final ProgressBar setupProgress;
    @NonNull public final EditText setGlossary;
    @NonNull public final Button setLanguage;
    @NonNull public final Button setSegment;
    @NonNull public final Button setRetention;
    @NonNull public final CheckBox setKeepAudio;
    @NonNull public final CheckBox setCompress;

    /**
     * Only bind creates instances, after all twenty-nine lookups succeed. No field of a constructed
     * binding is ever null.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull EditText title, @NonNull TextView timer,
            @NonNull TextView status, @NonNull View recordingDot, @NonNull TextView emptyState,
            @NonNull ProgressBar levelBar, @NonNull ScrollView transcriptScroll, @NonNull TextView transcript,
            @NonNull LinearLayout resultCard, @NonNull TextView resultTitle, @NonNull TextView resultBody,
            @NonNull EditText emailTo, @NonNull Button doneButton, @NonNull Button emailButton,
            @NonNull Button recordButton, @NonNull Button settingsButton, @NonNull Button folderButton,
            @NonNull ScrollView settingsCard, @NonNull Button settingsClose, @NonNull TextView setupBody,
            @NonNull Button setupButton, @NonNull LinearLayout setupCard, @NonNull ProgressBar setupProgress,
            @NonNull EditText setGlossary, @NonNull Button setLanguage, @NonNull Button setSegment,
            @NonNull Button setRetention, @NonNull CheckBox setKeepAudio, @NonNull CheckBox setCompress) {
        // Plain stores in parameter order. bind passes its arguments in the field order declared
        // above, not in its alphabetical lookup order. Two parameters of the same type swapped in
        // only one place would still compile and bind the wrong views to those fields.
        this.rootView = rootView;
        this.title = title;
        this.timer = timer;
        this.status = status;
        this.recordingDot = recordingDot;
        this.emptyState = emptyState;
        this.levelBar = levelBar;
        this.transcriptScroll = transcriptScroll;
        this.transcript = transcript;
        this.resultCard = resultCard;
        this.resultTitle = resultTitle;
        this.resultBody = resultBody;
        this.emailTo = emailTo;
        this.doneButton = doneButton;
        this.emailButton = emailButton;
        this.recordButton = recordButton;
        this.settingsButton = settingsButton;
        this.folderButton = folderButton;
        this.settingsCard = settingsCard;
        this.settingsClose = settingsClose;
        this.setupBody = setupBody;
        this.setupButton = setupButton;
        this.setupCard = setupCard;
        this.setupProgress = setupProgress;
        this.setGlossary = setGlossary;
        this.setLanguage = setLanguage;
        this.setSegment = setSegment;
        this.setRetention = setRetention;
        this.setKeepAudio = setKeepAudio;
        this.setCompress = setCompress;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        // For a binding made by inflate this is the root of the freshly inflated layout; for bind
        // it is the view the caller passed in.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and asks for no attach, so the root view gets no layout params from a
        // parent and the caller must place getRoot in a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, even when attachToParent is true. parent is
        // still passed so the root's layout params are built for that parent's type.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Attaching is done here by hand instead, so attachToParent true needs a non-null
            // parent, since addView is called on it. The view is added before bind runs, so a
            // failing lookup still leaves the new view inside the parent.
            parent.addView(root);
        }
        // Both inflate forms share this check: a layout missing any bound id throws from here.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // One id variable is reused for every lookup, so each throw passes the id that just
        // failed. Lookups run in alphabetical order of id name and the first absent view ends the
        // method, so when several are missing only the first in that order is reported.
        int id = R.id.doneButton;
        // The result type is taken from the assignment target, so a view of another class under
        // this id fails with ClassCastException rather than reaching the null check below.
        Button doneButton = ViewBindings.findChildViewById(rootView, id);
        if (doneButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.emailButton;
        Button emailButton = ViewBindings.findChildViewById(rootView, id);
        if (emailButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.emailTo;
        EditText emailTo = ViewBindings.findChildViewById(rootView, id);
        if (emailTo == null) {
            throw missingId(rootView, id);
        }
        id = R.id.emptyState;
        TextView emptyState = ViewBindings.findChildViewById(rootView, id);
        if (emptyState == null) {
            throw missingId(rootView, id);
        }
        id = R.id.folderButton;
        Button folderButton = ViewBindings.findChildViewById(rootView, id);
        if (folderButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.levelBar;
        ProgressBar levelBar = ViewBindings.findChildViewById(rootView, id);
        if (levelBar == null) {
            throw missingId(rootView, id);
        }
        id = R.id.recordButton;
        Button recordButton = ViewBindings.findChildViewById(rootView, id);
        if (recordButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.recordingDot;
        View recordingDot = ViewBindings.findChildViewById(rootView, id);
        if (recordingDot == null) {
            throw missingId(rootView, id);
        }
        id = R.id.resultBody;
        TextView resultBody = ViewBindings.findChildViewById(rootView, id);
        if (resultBody == null) {
            throw missingId(rootView, id);
        }
        id = R.id.resultCard;
        LinearLayout resultCard = ViewBindings.findChildViewById(rootView, id);
        if (resultCard == null) {
            throw missingId(rootView, id);
        }
        id = R.id.resultTitle;
        TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
        if (resultTitle == null) {
            throw missingId(rootView, id);
        }
        // None of the twenty-nine lookups is optional: the settings, setup and result panels are
        // required just like the recording controls, so a layout variant that drops any panel
        // cannot be bound.
        id = R.id.setCompress;
        CheckBox setCompress = ViewBindings.findChildViewById(rootView, id);
        if (setCompress == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setGlossary;
        EditText setGlossary = ViewBindings.findChildViewById(rootView, id);
        if (setGlossary == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setKeepAudio;
        CheckBox setKeepAudio = ViewBindings.findChildViewById(rootView, id);
        if (setKeepAudio == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setLanguage;
        Button setLanguage = ViewBindings.findChildViewById(rootView, id);
        if (setLanguage == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setRetention;
        Button setRetention = ViewBindings.findChildViewById(rootView, id);
        if (setRetention == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setSegment;
        Button setSegment = ViewBindings.findChildViewById(rootView, id);
        if (setSegment == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsButton;
        Button settingsButton = ViewBindings.findChildViewById(rootView, id);
        if (settingsButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsCard;
        ScrollView settingsCard = ViewBindings.findChildViewById(rootView, id);
        if (settingsCard == null) {
            throw missingId(rootView, id);
        }
        id = R.id.settingsClose;
        Button settingsClose = ViewBindings.findChildViewById(rootView, id);
        if (settingsClose == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setupBody;
        TextView setupBody = ViewBindings.findChildViewById(rootView, id);
        if (setupBody == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setupButton;
        Button setupButton = ViewBindings.findChildViewById(rootView, id);
        if (setupButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setupCard;
        LinearLayout setupCard = ViewBindings.findChildViewById(rootView, id);
        if (setupCard == null) {
            throw missingId(rootView, id);
        }
        id = R.id.setupProgress;
        ProgressBar setupProgress = ViewBindings.findChildViewById(rootView, id);
        if (setupProgress == null) {
            throw missingId(rootView, id);
        }
        id = R.id.status;
        TextView status = ViewBindings.findChildViewById(rootView, id);
        if (status == null) {
            throw missingId(rootView, id);
        }
        id = R.id.timer;
        TextView timer = ViewBindings.findChildViewById(rootView, id);
        if (timer == null) {
            throw missingId(rootView, id);
        }
        id = R.id.title;
        EditText title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            throw missingId(rootView, id);
        }
        id = R.id.transcript;
        TextView transcript = ViewBindings.findChildViewById(rootView, id);
        if (transcript == null) {
            throw missingId(rootView, id);
        }
        // Last lookup. Reaching the return below means all twenty-nine views were found with the
        // expected types.
        id = R.id.transcriptScroll;
        ScrollView transcriptScroll = ViewBindings.findChildViewById(rootView, id);
        if (transcriptScroll == null) {
            throw missingId(rootView, id);
        }
        // The cast of rootView happens only here, after the id checks. The argument order follows
        // the constructor, not the lookups above.
        return new ActivityMainBinding((FrameLayout) rootView, title, timer, status, recordingDot, emptyState,
                levelBar, transcriptScroll, transcript, resultCard, resultTitle, resultBody, emailTo, doneButton,
                emailButton, recordButton, settingsButton, folderButton, settingsCard, settingsClose, setupBody,
                setupButton, setupCard, setupProgress, setGlossary, setLanguage, setSegment, setRetention,
                setKeepAudio, setCompress);
    }

    /**
     * Returned rather than thrown, so each call site writes throw missingId(...) and Java sees
     * that branch end the method.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // This yields the full resource name, for example "za.ac.renneno.vrase:id/doneButton", so the
        // message names the missing view rather than a bare hex id.
        String name = rootView.getResources().getResourceName(id);
        // The name comes from getResourceName above, which throws its own
        // Resources.NotFoundException instead if the id is not a known resource.
        return new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
