/*
 * Plays one skill animation at a time through a shared instance: draw loads a sprite for the skill
 * type if none is held, then paints it and advances it one frame per call. isFinished checks
 * whether the animation has run past its last frame, and if so releases the sprite and clears it
 * so the next draw loads a fresh one. draw must have run before isFinished, because isFinished
 * reads the sprite directly.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Effect {
	private static Effect instance;
	private boolean finished;
	public Sprite sprite;

	public static Effect getInstance() {
		if (instance == null)
			instance = new Effect();
		return instance;
	}

	public final void draw(Graphics g, int type, int action, int x,
			int y) {
		if (this.sprite == null) {
			// The sheet image depends on the type range: below 4 uses skill1, 4 to 9 skill2, 10 to
			// 13 skill3, and 14 and up skill4. For example, type 7 loads skill_7.sprite with
			// skill2.png. While a sprite is held, later type arguments are ignored.
			if (type < 4)
				this.sprite = new Sprite("/spx/skill_" + type
						+ ".sprite", "/spx/skill1.png");
			if (type > 3 && type < 10)
				this.sprite = new Sprite("/spx/skill_" + type
						+ ".sprite", "/spx/skill2.png");
			if (type > 9 && type < 14)
				this.sprite = new Sprite("/spx/skill_" + type
						+ ".sprite", "/spx/skill3.png");
			if (type > 13)
				this.sprite = new Sprite("/spx/skill_" + type
						+ ".sprite", "/spx/skill4.png");
		}
		// The action argument is one-based, so action 1 selects sprite action 0.
		this.sprite.setAction(action - 1);
		this.sprite.setPosition(x, y);
		this.sprite.paint(g);
		this.sprite.nextFrame();
	}

	public final boolean isFinished() {
		// the animation is finished once it has stepped past its last frame
		this.finished = this.sprite.getFrame() == this.sprite.lastFrame + 1;
		if (this.finished) {
			this.sprite.setFrame(0);
			this.sprite.release();
			this.sprite = null;
			System.gc();
		}
		return this.finished;
	}
}
