/*
 * Turns speech recognition results into robot actions and lets the user teach their own phrases
 * that recall a saved pose or play a clip. onViewCreated takes the shared session, store and
 * player from App, loads the VoiceConfig once, and builds a SpeechController with this fragment as
 * its listener. It also wires the mic button and the settings fields; each setting writes into the
 * same config object and saves it. When recognition finishes, onResult passes the hypotheses
 * through IntentParser together with the current clip names and taught phrases, and execute then
 * drives the session or player and optionally speaks a reply. renderPhrases rebuilds the
 * taught-phrase list after every add or delete, and both edit the shared cfg.phrases list.
 */
package com.pririto.robotctl.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.pririto.robotctl.App;
import com.pririto.robotctl.R;
import com.pririto.robotctl.bt.RobotSession;
import com.pririto.robotctl.model.ChannelMap;
import com.pririto.robotctl.model.Clip;
import com.pririto.robotctl.model.Pose;
import com.pririto.robotctl.model.Profile;
import com.pririto.robotctl.model.VoiceConfig;
import com.pririto.robotctl.motion.Calibration;
import com.pririto.robotctl.motion.ClipPlayer;
import com.pririto.robotctl.store.JsonStore;
import com.pririto.robotctl.voice.Intent;
import com.pririto.robotctl.voice.IntentParser;
import com.pririto.robotctl.voice.SpeechController;
import com.pririto.robotctl.voice.Tts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Tap-to-talk. One press starts the recogniser; the result is turned into a robot action and both the
 * heard line and the resulting action are shown.
 */
public class VoiceFragment extends Fragment implements SpeechController.Listener {

    private RobotSession session;
    private JsonStore store;
    private ClipPlayer player;
    /**
     * Loaded once in onViewCreated; every settings listener mutates this one instance and saves
     * the whole object, so they must all share this reference.
     */
    private VoiceConfig cfg;
    private SpeechController speech;
    private Tts tts;

    private MaterialButton mic;
    private TextView partial, heard, intentView, status;
    private LinearLayout phraseList;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle b) {
        return i.inflate(R.layout.fragment_voice, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        session = App.get().session();
        store = App.get().store();
        player = App.get().player();
        cfg = store.voice();
        speech = new SpeechController(requireContext(), this);
        tts = new Tts(requireContext());

        mic = v.findViewById(R.id.btn_mic);
        partial = v.findViewById(R.id.partial);
        heard = v.findViewById(R.id.heard);
        intentView = v.findViewById(R.id.intent);
        status = v.findViewById(R.id.voice_status);
        phraseList = v.findViewById(R.id.phrase_list);

        // Only the button is disabled here; its click listener is still attached below.
        if (!SpeechController.available(requireContext())) {
            status.setText("No speech recogniser on this phone (install/enable the Google app).");
            mic.setEnabled(false);
        }

        mic.setOnClickListener(x -> {
            // A tap while listening stops the recogniser rather than starting a second session.
            if (speech.isListening()) { speech.stop(); return; }
            ((MainActivity) requireActivity()).withPermissions(
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, () -> {
                        // Cuts off any spoken reply still playing before the recogniser starts.
                        tts.stop();
                        status.setText("");
                        partial.setText("");
                        mic.setText("… listening — tap to stop");
                        // Language and offline preference are read at tap time, so edits to those
                        // fields take effect on the next tap.
                        speech.start(cfg.lang, cfg.preferOffline);
                    });
        });

        v.findViewById(R.id.btn_add_phrase).setOnClickListener(x -> addPhraseDialog());
        EditText lang = v.findViewById(R.id.lang);
        lang.setText(cfg.lang);
        // The trimmed value is stored and saved after every keystroke, so a partly typed language
        // tag is saved in the meantime.
        lang.addTextChangedListener(new Saver(t -> cfg.lang = t.trim()));

        EditText step = v.findViewById(R.id.step);
        step.setText(String.valueOf(cfg.stepDeg));
        step.addTextChangedListener(new Saver(t -> {
            // Clamped to 1..90; for example "200" becomes 90 and "0" becomes 1. Empty or
            // non-numeric text keeps the previous stepDeg, but Saver still saves the config.
            try { cfg.stepDeg = Math.max(1, Math.min(90, Integer.parseInt(t.trim()))); }
            catch (NumberFormatException ignored) {}
        }));
        SwitchMaterial ttsSw = v.findViewById(R.id.sw_tts);
        ttsSw.setChecked(cfg.tts);
        // The switches save directly rather than through Saver.
        ttsSw.setOnCheckedChangeListener((button, on) -> { cfg.tts = on; store.saveVoice(cfg); });
        SwitchMaterial offlineSw = v.findViewById(R.id.sw_offline);
        offlineSw.setChecked(cfg.preferOffline);
        offlineSw.setOnCheckedChangeListener((button, on) -> { cfg.preferOffline = on; store.saveVoice(cfg); });

        renderPhrases();
    }

    @Override
    public void onDestroyView() {
        // Both objects are created in onViewCreated, so a recreated view builds fresh ones after
        // these are released.
        speech.destroy();
        tts.shutdown();
        super.onDestroyView();
    }

    // ---- SpeechController.Listener ----------------------------------------

    @Override public void onListening() { mic.setText("… listening — tap to stop"); }

    @Override public void onPartial(String text) { partial.setText(text); }

    @Override
    public void onResult(List<String> results, float[] confidences) {
        // Resets the label that was set when listening started.
        mic.setText("🎤  Tap and speak");
        partial.setText("");
        if (results.isEmpty()) { status.setText("Nothing recognised"); return; }
        // The first hypothesis is always shown as the heard line, even when a later one is the one
        // acted on.
        String bestLine = results.get(0);
        heard.setText("“" + bestLine + "”");

        // Try each hypothesis in order and use the first one that means something.
        List<String> clipNames = new ArrayList<>();
        // Clip names and phrases are rebuilt on each result, so clips and phrases saved since the
        // view opened are matched. Phrases are keyed by their spoken text, so a later duplicate
        // overwrites an earlier one.
        for (Clip c : store.allClips()) clipNames.add(c.name);
        Map<String, String[]> phrases = new HashMap<>();
        for (VoiceConfig.UserPhrase p : cfg.phrases) phrases.put(p.say, new String[]{p.actionType, p.refId});

        Intent intent = null;
        int winner = 0;
        // Takes the first hypothesis that parses to something other than UNKNOWN. For example, if
        // result 0 is UNKNOWN and result 1 is HOME, winner is 1 and confidence index 1 is shown.
        for (int k = 0; k < results.size(); k++) {
            Intent it = IntentParser.parse(results.get(k), clipNames, phrases);
            if (it.type != Intent.Type.UNKNOWN) { intent = it; winner = k; break; }
        }
        if (intent == null) {
            intentView.setText("Not understood");
            if (cfg.tts) tts.say("Sorry, I didn't get that");
            return;
        }
        // The confidence is shown only if the array exists, reaches the winner's index and holds a
        // non-negative value. For example, 0.87 gives "  (87%)". Locale.ROOT keeps the formatting
        // independent of the device locale.
        String conf = (confidences != null && winner < confidences.length && confidences[winner] >= 0)
                ? String.format(Locale.ROOT, "  (%.0f%%)", confidences[winner] * 100) : "";
        intentView.setText(intent.describe() + conf);
        execute(intent);
    }

    @Override
    public void onError(String msg, boolean recoverable) {
        mic.setText("🎤  Tap and speak");
        partial.setText("");
        status.setText(msg);
    }

    @Override public void onEnd() { mic.setText("🎤  Tap and speak"); }

    // ---- dispatch ----------------------------------------------------------

    private void execute(Intent it) {
        // Records whether an action was actually issued; it decides both the status message and
        // the spoken reply.
        boolean done = false;
        switch (it.type) {
            case HOME: session.home(); done = true; break;
            case RELAX: session.relax(); done = true; break;
            case STOP: session.stop(); done = true; break;
            case STOP_CLIP: player.stop(); done = true; break;
            case SPEED:
                session.setSpeed(it.speed);
                // The new speed is sent to the robot and also persisted in the stored profile.
                Profile p = store.profile(); p.speedDegPerSec = it.speed; store.saveProfile(p);
                done = true; break;
            case PLAY_CLIP:
                Clip c = store.clipByName(it.clipName);
                // A clip deleted since it was recognised leaves done false.
                if (c != null) { player.play(c, 1.0, it.loop); done = true; }
                break;
            case JOINT_MOVE:
                done = moveJoints(it);
                break;
            case USER_PHRASE:
                // A user action of "clip" is looked up by clip id; any other action type is
                // treated as a pose id.
                if ("clip".equals(it.userAction)) {
                    Clip pc = store.clip(it.userRef);
                    if (pc != null) { player.play(pc, 1.0, null); done = true; }
                } else {
                    Pose po = store.pose(it.userRef);
                    // Playback is stopped first so a running clip does not keep moving joints
                    // after the pose is sent.
                    if (po != null) { player.stop(); session.goToPose(po.deg); done = true; }
                }
                break;
            default: break;
        }
        // Any intent type not handled above also ends here with done false. A joint move keeps
        // moveJoints' own message.
        if (!done && it.type != Intent.Type.JOINT_MOVE) status.setText("That target no longer exists");
        if (cfg.tts) tts.say(done ? "Okay" : "I can't do that");
    }

    private boolean moveJoints(Intent it) {
        // Joint names from the intent are resolved against the session's profile; names with no
        // matching channel are skipped.
        Profile p = session.profile();
        // manual overrides playback
        player.stop(); // manual overrides playback
        boolean any = false;
        for (Map.Entry<String, Integer> e : it.jointSigns.entrySet()) {
            ChannelMap ch = p.find(e.getKey());
            if (ch == null) continue;
            any = true;
            // An absolute angle is passed to setJoint as is, while relative moves go through
            // Calibration.
            if (it.absoluteDeg != null) {
                session.setJoint(ch.jointId, it.absoluteDeg);
            } else {
                // An amountDeg of exactly 15 is replaced by the configured step. For example, with
                // stepDeg 5 a 15 becomes 5, while 30 stays 30.
                double step = (it.amountDeg == 15) ? cfg.stepDeg : it.amountDeg;
                // The current target is converted to pose degrees, offset by sign times step, then
                // converted back. For example, pose 90 with sign +1 and step 10 gives 100 pose
                // degrees before servoDeg.
                double deg = Calibration.poseDeg(ch, session.target(ch.jointId)) + e.getValue() * step;
                session.setJoint(ch.jointId, Calibration.servoDeg(ch, deg));
            }
        }
        // Called after the loop even when no joint matched.
        session.bump();
        if (!any) status.setText("Your profile has no joint named " + it.jointSigns.keySet()
                + " — rename joints in Setup (e.g. shLx for the left shoulder pitch)");
        return any;
    }

    // ---- teach a phrase ----------------------------------------------------

    private void renderPhrases() {
        // The list is rebuilt from scratch, so callers only need to change cfg.phrases and call
        // this.
        phraseList.removeAllViews();
        if (cfg.phrases.isEmpty()) {
            TextView t = new TextView(requireContext());
            t.setText("None yet — teach a phrase that recalls a pose or plays a clip.");
            t.setTextColor(getResources().getColor(R.color.muted, null));
            phraseList.addView(t);
            return;
        }
        for (VoiceConfig.UserPhrase up : cfg.phrases) {
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView t = new TextView(requireContext());
            // Shows the stored name when present, otherwise falls back to the raw id.
            t.setText("“" + up.say + "”  →  " + up.actionType + " "
                    + ((up.refName != null && !up.refName.isEmpty()) ? up.refName : up.refId));
            // Zero width with weight 1 lets the label fill the row and leaves the delete button at
            // its natural width.
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(t);
            MaterialButton del = new MaterialButton(requireContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            del.setText("✕");
            del.setMinWidth(0);
            del.setOnClickListener(x -> {
                // Removes this entry, saves, and redraws the list.
                cfg.phrases.remove(up); store.saveVoice(cfg); renderPhrases();
            });
            row.addView(del);
            phraseList.addView(row);
        }
    }

    private void addPhraseDialog() {
        List<Pose> poses = store.poses();
        List<Clip> clips = store.allClips();
        if (poses.isEmpty() && clips.isEmpty()) {
            Toast.makeText(requireContext(), "Save a pose or clip first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Labels and targets are indexed in parallel.
        List<String> labels = new ArrayList<>();
        // Poses are added first and then clips, in the same order as labels, so a spinner position
        // indexes both lists.
        List<String[]> targets = new ArrayList<>(); // {type, id, name}
        for (Pose p : poses) { labels.add("Pose: " + p.name); targets.add(new String[]{"pose", p.id, p.name}); }
        for (Clip c : clips) { labels.add("Clip: " + c.name); targets.add(new String[]{"clip", c.id, c.name}); }

        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, 0);

        final EditText phrase = new EditText(requireContext());
        phrase.setHint("What you will say, e.g. \"salute\"");
        box.addView(phrase);
        Spinner sp = new Spinner(requireContext());
        sp.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, labels));
        box.addView(sp);

        new AlertDialog.Builder(requireContext())
                .setTitle("Teach a phrase")
                .setView(box)
                .setPositiveButton("Add", (d, w) -> {
                    String say = phrase.getText().toString().trim();
                    // An empty phrase adds nothing, but the dialog still closes.
                    if (say.isEmpty()) return;
                    // The early return above guarantees targets is non-empty, so a selected
                    // position exists.
                    String[] t = targets.get(sp.getSelectedItemPosition());
                    // Repeated spoken text is not checked; both entries are listed, and onResult
                    // keeps the later one.
                    cfg.phrases.add(new VoiceConfig.UserPhrase(say, t[0], t[1], t[2]));
                    store.saveVoice(cfg);
                    renderPhrases();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Saves the voice config every time the text field changes. */
    private final class Saver implements TextWatcher {
        private final Consumer<String> apply;
        Saver(Consumer<String> a) { apply = a; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        /**
         * Applies the field-specific update first, then saves the whole config.
         */
        @Override public void afterTextChanged(Editable e) { apply.accept(e.toString()); store.saveVoice(cfg); }
    }
}
