/**
 * Holds one script trigger's sequences and runs at most one of them at a time through the shared
 * ScriptController.stepper. tryStart does nothing while another script is stepping or while this
 * slot's bit is set in the level's done mask; otherwise it scans sequences from scanStart and
 * hands control to any whose checker can start, also requiring a key press when talkActors is set.
 * advance then loads the next action's label and number into ScriptController, and after the last
 * action either rewinds a repeating sequence or marks the slot done, and clears the stepper.
 */
final class SpriteDef {
    int currentIndex = 0;
    int scanStart;
    boolean enabled;
    int slot;
    short[] bounds;
    short[] talkActors;
    ConditionChecker[] sequences;

    public SpriteDef() {
        this.scanStart = 0;
    }

    public final void tryStart() {
        if (ScriptController.stepper == null) {
            // scanStart resumes the scan after the last finished sequence and wraps to 0 once it
            // passes the end.
            if (this.scanStart >= this.sequences.length) {
                this.scanStart = 0;
            }
            if ((GameCanvas.scriptDoneMasks[GameCanvas.level] & 1 << this.slot) == 0) {
                for (int index = this.scanStart; index < this.sequences.length; ++index) {
                    if (this.sequences[index] != null && this.talkActors != null) {
                        if (!GameCanvas.isKeyPressed(0x100000) || !this.sequences[index].canStart()) continue;
                        GameCanvas.resetInput();
                        ScriptController.dirty = true;
                        ScriptController.stepper = this;
                        this.currentIndex = index;
                        this.advance();
                        continue;
                    }
                    if (this.sequences[index] == null || !this.sequences[index].canStart()) continue;
                    GameCanvas.resetInput();
                    ScriptController.dirty = true;
                    ScriptController.stepper = this;
                    this.currentIndex = index;
                    this.advance();
                }
            }
        }
    }

    public final void advance() {
        // A runState of -1 marks a finished non-repeating sequence, so advance then only clears
        // currentActor.
        if (this.sequences[this.currentIndex].runState != -1) {
            ConditionChecker s = this.sequences[this.currentIndex];
            ScriptController.currentActor = null;
            if (s.actionIndex < s.actions.length - 1) {
                s.actionIndex = s.actionIndex + 1;
                ScriptParser cmd = s.actions[s.actionIndex];
                ScriptController.scriptArgs = cmd.label;
                ScriptController.scriptOp = cmd.number;
            } else {
                if (s.repeats) {
                    s.actionIndex = -1;
                    s.runState = 0;
                } else {
                    GameCanvas.scriptDoneMasks[GameCanvas.level] |= 1 << ScriptController.stepper.slot;
                    ScriptController.stopRequested = false;
                    s.runState = -1;
                }
                GameCanvas.resetInput();
                ScriptController.dirty = false;
                // With 3 sequences, finishing sequence 2 sets scanStart to 3, which the next
                // tryStart wraps to 0.
                ScriptController.stepper.scanStart = ScriptController.stepper.currentIndex + 1;
                ScriptController.stepper = null;
                ScriptController.scriptOp = -1;
            }
            // This also runs for the -1 set when a sequence ends.
            if (ScriptController.scriptOp != 3) {
                GameCanvas.dialogOpen = false;
                GameCanvas.resetInput();
            }
            ScriptController.stepCounter = 0;
        }
        ScriptController.currentActor = null;
    }
}
