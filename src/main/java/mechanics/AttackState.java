/*
 * Describes one attack animation state: frame timing, the impact bone, blast radius, damage, the
 * successor states for no input, tap or hold, and whether jumping or dodging is allowed. Each
 * constructed instance registers itself in a static 16-slot table at stateIndex minus 22. get
 * therefore resolves states 22 through 37 and returns null outside that range, and a later
 * instance with the same index replaces the earlier one.
 */
package mechanics;

import game.Player;

public class AttackState {
    
    private static AttackState[] states = new AttackState[16];

    public static AttackState get(int stateIndex) {
        if (stateIndex >= 22 && stateIndex < 38) {
            return states[stateIndex-22];
        } else
            return null;
    } 
    
    public String stateName;
    public int stateIndex;
    public float frameSpeed;
    public float startFrame;
    public float impactFrame;
    public float switchFrame;
    public float idleFrame;
    public float endFrame;
    public String impactBone;
    public int targetState_nop;
    public int targetState_tap;
    public int targetState_hold;
    public boolean canJump;
    public boolean canDodge;
    public double blastRadius;
    public float damage;
    
    public AttackState(String stateName, int stateIndex, float frameSpeed, float startFrame, float impactFrame, float switchFrame, float idleFrame, float endFrame, String impactBone, double blastRadius, float damage, int targetState_nop, int targetState_tap, int targetState_hold, boolean canJump, boolean canDodge) {
        // An index outside 22..37 throws ArrayIndexOutOfBoundsException here, before any field is
        // set.
        states[stateIndex-22] = this;
        this.stateName = stateName;
        this.stateIndex = stateIndex;
        this.frameSpeed = frameSpeed;
        // Frames are passed relative to the attack block and stored as absolute frames; for
        // example, startFrame 5 is stored as Player.START_FRAME_ATTACK + 5.
        this.startFrame = Player.START_FRAME_ATTACK+startFrame;
        this.impactFrame = Player.START_FRAME_ATTACK+impactFrame;
        this.switchFrame = Player.START_FRAME_ATTACK+switchFrame;
        this.idleFrame = Player.START_FRAME_ATTACK+idleFrame;
        this.endFrame = Player.START_FRAME_ATTACK+endFrame;
        this.impactBone = impactBone;
        this.targetState_nop = targetState_nop;
        this.targetState_tap = targetState_tap;
        this.targetState_hold = targetState_hold;
        this.canJump = canJump;
        this.canDodge = canDodge;
        this.blastRadius = blastRadius;
        this.damage = damage;
    }
}
