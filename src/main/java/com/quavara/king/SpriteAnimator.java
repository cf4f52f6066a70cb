/*
 * Drives a sprite that is either a pickup item (animType 0 to 2) or a staged animated object
 * (animType 3 to 8), advancing its frame each tick, switching state when a state's frame row runs
 * out, reacting to hits and drawing itself. initAnimation must run first, because it copies
 * per-type values (frameBase, offsetX, offsetY) that advanceFrame, selectFrame and drawSprite rely
 * on. For non-item sprites the frame row is trapFrameData[frameBase + state], so state picks the
 * row and frameIndex walks along it. A state of -1 with active false marks the sprite as finished;
 * advanceFrame, onAttacked, drawSprite and selectFrame print exceptions instead of throwing them.
 */
package com.quavara.king;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator extends Sprite
{
	/**
	 * Set to 3 on init and to 0 when a state-9 sprite hits an enemy.
	 */
	byte phase;
	int animType;
	/**
	 * When 1, selectFrame adds half this type's trapPartOffsets span to each frame.
	 */
	byte flipFlag;
	private short frameBase;
	private short offsetX;
	private short offsetY;
	private int width;
	private int height;
	/**
	 * Static parts frame drawn under the sprite; -1 draws none.
	 */
	private int hintFrame;
	private byte dropProp;
	
	static
	{
		// Offset table built at class load but never read
		final byte[] offsets = {-30, -25, -20, -10, -8, -4, 0, 4, -4, 0, 0, -20, -30, -50, -70, -100};
	}
	
	/**
	 * Expects type to be set already, since the three offset tables are indexed by it; also resets
	 * state, facing and flipFlag.
	 */
	public final void initAnimation(final int animType, final byte dropProp, final int width, final int height, final int hintFrame)
	{
		this.animType = animType;
		this.dropProp = dropProp;
		this.width = width;
		this.height = height;
		this.hintFrame = hintFrame;
		this.state = 0;
		this.active = true;
		this.facing = 0;
		this.flipFlag = 0;
		this.phase = 3;
		this.frameBase = GameLoader.trapOffsets[this.type];
		this.offsetX = GameLoader.trapPartOffsets[this.type];
		this.offsetY = GameLoader.trapCoordOffsets[this.type];
	}
	
	public final void advanceFrame()
	{
		try
		{
			frameUpdate:
				switch (this.animType)
				{
				case 0:
				case 1:
				case 2:
				{
					// Items loop: on wrap, frame 0 is shown without advancing, so with a 3-entry
					// row the order is 0, 1, 2, 0, 0, 1, and so on.
					if (this.frameIndex >= GameLoader.animFrameTable[this.type].length)
					{
						this.frameIndex = 0;
						this.frameValue = GameLoader.animFrameTable[this.type][this.frameIndex];
						break;
					}
					switch (this.state)
					{
					// State 2 is set by onAttacked; the item still shows this tick's frame, then
					// ends.
					case 2:
					{
						this.state = -1;
						this.active = false;
						break;
					}
					}
					this.frameValue = GameLoader.animFrameTable[this.type][this.frameIndex];
					++this.frameIndex;
					break;
				}
				case 3:
				case 4:
				{
					// The row for the current state is exhausted, so the state decides what
					// follows.
					if (this.frameIndex >= GameLoader.trapFrameData[this.frameBase + this.state].length)
					{
						switch (this.state)
						{
						// Stepping back holds the last frame while state 1 lasts.
						case 1:
						{
							--this.frameIndex;
							break;
						}
						case 2:
						case 10:
						case 12:
						{
							// States 2, 10 and 12 end in stage 3 and start its countdown. A
							// dropProp of -1 drops no prop.
							this.setStage(3);
							this.counter = 0;
							if (this.dropProp != -1)
							{
								GameCanvas.spawnProp(this.dropProp, this.x, this.elevation + 1);
								break;
							}
							break;
						}
						case 4:
						case 7:
						case 8:
						{
							this.setStage(5);
							break;
						}
						// State 11 shifts x by a facing-dependent step before settling into stage
						// 3.
						case 11:
						{
							this.x += GameConfig.pairOffsetsB[this.facing];
							this.setStage(3);
							this.counter = 0;
							if (this.dropProp != -1)
							{
								GameCanvas.spawnProp(this.dropProp, this.x, this.elevation + 1);
								break;
							}
							break;
						}
						default:
						{
							this.frameIndex = 0;
							break;
						}
						}
						// frameIndex is not advanced here, so the new row's first frame shows
						// again next tick.
						this.selectFrame();
						break;
					}
					switch (this.state)
					{
					case 3:
					{
						// counter starts at 0, so the sprite ends on the 31st tick spent in state
						// 3.
						if (++this.counter > 30)
						{
							this.state = -1;
							this.active = false;
							break frameUpdate;
						}
						break;
					}
					case 9:
					{
						// State 9 travels by pairOffsetsA[facing] each tick, strikes enemies with
						// box type 3, and ends once off screen.
						this.x += GameConfig.pairOffsetsA[this.facing];
						if (GameCanvas.attackEnemies(this.getHitBox(3), this.ownerId))
						{
							this.phase = 0;
							this.setStage(10);
						}
						if (GameLoader.isOnScreen(GameCanvas.toScreenX(this.x), GameCanvas.toScreenY(this.elevation), GameConfig.monsterData[this.type * 10 + 6], this.hitHeight))
						{
							break;
						}
						this.state = -1;
						this.active = false;
						break frameUpdate;
					}
					}
					this.selectFrame();
					++this.frameIndex;
					break;
				}
				case 5:
				{
					// Type 1 cycles 0, 3, 2, 1, 0; type 6 goes 0 then 1 and slides left; type 8
					// swaps between 0 and 1 after every 21 completed rows.
					if (this.frameIndex >= GameLoader.trapFrameData[this.frameBase + this.state].length)
					{
						switch (this.state)
						{
						case 0:
						{
							switch (this.type)
							{
							case 1:
							{
								++this.counter;
								if (this.counter > 50)
								{
									this.setStage(3);
									break;
								}
								break;
							}
							case 6:
							{
								this.setStage(1);
								break;
							}
							case 8:
							{
								++this.counter;
								if (this.counter > 20)
								{
									this.setStage(1);
									this.counter = 0;
									break;
								}
								break;
							}
							}
							break;
						}
						case 1:
						{
							switch (this.type)
							{
							case 1:
							{
								this.setStage(0);
								this.counter = 0;
								break;
							}
							case 6:
							{
								// Moves 6 units per completed row and ends once fully left of the
								// camera.
								this.x -= 6;
								if (this.x < GameCanvas.cameraX - this.hitWidth)
								{
									this.state = -1;
									this.active = false;
								}
								break;
							}
							case 8:
							{
								++this.counter;
								if (this.counter > 20)
								{
									this.setStage(0);
									this.counter = 0;
									break;
								}
								break;
							}
							}
							break;
						}
						case 3:
						{
							switch (this.type)
							{
							case 1:
							{
								this.setStage(2);
								this.counter = 0;
								break;
							}
							}
							break;
						}
						}
						// Restarts the row whether or not the state changed.
						this.frameIndex = 0;
						this.selectFrame();
					}
					else
					{
						switch (this.state)
						{
						// Type 1 counts in state 2 on every tick, not only at row ends, and leaves
						// after 51 ticks.
						case 2:
						{
							switch (this.type)
							{
							case 1:
							{
								++this.counter;
								if (this.counter > 50)
								{
									this.setStage(1);
								}
								this.selectFrame();
								++this.frameIndex;
								break frameUpdate;
							}
							default:
							{
								this.selectFrame();
								++this.frameIndex;
								break frameUpdate;
							}
							}
						}
						default:
						{
							this.selectFrame();
							++this.frameIndex;
							break;
						}
						}
					}
					break;
				}
				case 6:
				{
					// State 1 holds its last frame and moves to state 2 after 31 held ticks; other
					// states loop.
					if (this.frameIndex >= GameLoader.trapFrameData[this.frameBase + this.state].length)
					{
						switch (this.state)
						{
						case 1:
						{
							--this.frameIndex;
							++this.counter;
							if (this.counter > 30)
							{
								this.setStage(2);
								break;
							}
							break;
						}
						default:
						{
							this.frameIndex = 0;
							break;
						}
						}
						this.selectFrame();
					}
					else
					{
						this.selectFrame();
						++this.frameIndex;
					}
					break;
				}
				case 7:
				case 8:
				{
					// State 1 runs once into state 3, which holds its last frame for 31 ticks and
					// then ends.
					if (this.frameIndex >= GameLoader.trapFrameData[this.frameBase + this.state].length)
					{
						switch (this.state)
						{
						case 1:
						{
							this.setStage(3);
							break;
						}
						case 3:
						{
							--this.frameIndex;
							++this.counter;
							if (this.counter > 30)
							{
								this.state = -1;
								this.active = false;
								break frameUpdate;
							}
							break;
						}
						default:
						{
							this.frameIndex = 0;
							break;
						}
						}
						this.selectFrame();
					}
					else
					{
						this.selectFrame();
						++this.frameIndex;
					}
					break;
				}
				}
			return;
		}
		catch (Exception o)
		{
			System.out.println("propertyUpdate type: " + this.type + " status: " + this.state + " nextFrame: " + this.frameIndex + o);
		}
	}
	
	public final void setStage(final int state)
	{
		Object o = null;
		// While GameCanvas.isOK() returns true, state and frameIndex stay unchanged, so callers
		// that then reset counter still do so.
		if (GameCanvas.isOK())
		{
			return;
		}
		this.state = state;
		this.frameIndex = 0;
	}
	
	/**
	 * Table entries are halved. With flipFlag 1, an entry of 8 and offsets 10 and 30 give 4 + (20
	 * >> 1) = 14.
	 */
	private void selectFrame()
	{
		try
		{
			this.frameValue = (byte)((this.flipFlag == 1) ? ((GameLoader.trapFrameData[this.frameBase + this.state][this.frameIndex] >> 1) + ((GameLoader.trapPartOffsets[this.type + 1] - GameLoader.trapPartOffsets[this.type]) >> 1)) : (GameLoader.trapFrameData[this.frameBase + this.state][this.frameIndex] >> 1));
		}
		catch (Exception ex)
		{
			System.out.println("prop getFrame: " + ex);
		}
	}
	
	/**
	 * Returns {left, top, width, height} centred on x, except box type 2, which gives two values;
	 * any other box type returns null.
	 */
	public final int[] getHitBox(final int boxType)
	{
		int[] array = null;
		switch (boxType)
		{
		case 0:
		{
			(array = new int[4])[0] = this.x - (this.width >> 1);
			array[1] = this.elevation + this.y - this.height;
			array[2] = this.width;
			array[3] = this.height;
			break;
		}
		case 1:
		{
			(array = new int[4])[0] = this.x - (this.width >> 1);
			// Box type 1 uses priority as its height, with the bottom at elevation.
			array[1] = this.elevation - this.priority;
			array[2] = this.width;
			array[3] = this.priority;
			break;
		}
		case 2:
		{
			(array = new int[2])[0] = GameConfig.monsterData[this.type * 10 + 8];
			array[1] = 20;
			break;
		}
		case 3:
		{
			(array = new int[4])[2] = GameConfig.monsterData[this.type * 10 + 6];
			array[3] = 60;
			array[0] = this.x - (array[2] >> 1);
			array[1] = this.elevation + this.y - array[3];
			break;
		}
		}
		return array;
	}
	
	/**
	 * Items add propData[type * 4 + 1] to a player stat and then end through state 2. Other types
	 * take a state step, some turning to match the player's facing. Unlisted animTypes ignore the
	 * hit.
	 */
	public final void onAttacked()
	{
		try
		{
			short itemValue = 0;
			if (this.animType >= 0 && this.animType <= 2)
			{
				itemValue = GameConfig.propData[(this.type << 2) + 1];
			}
			int state = this.animType;
			switch (state)
			{
			case 0:
			{
				// heat is clamped to thresholdValues[1] and hp to thresholdValues[0]; timestamp
				// has no clamp.
				GameCanvas.player.heat += itemValue;
				if (GameCanvas.player.heat > GameConfig.thresholdValues[1])
				{
					GameCanvas.player.heat = GameConfig.thresholdValues[1];
				}
				this.setStage(2);
				GameCanvas.spawnEffect(this.x, -60, this.elevation, (byte)0, 6, itemValue);
				break;
			}
			case 1:
			{
				GameCanvas.player.hp += itemValue;
				if (GameCanvas.player.hp > GameConfig.thresholdValues[0])
				{
					GameCanvas.player.hp = GameConfig.thresholdValues[0];
				}
				this.setStage(2);
				GameCanvas.spawnEffect(this.x, -60, this.elevation, (byte)0, 6, itemValue);
				break;
			}
			case 2:
			{
				GameCanvas.player.timestamp += (long) itemValue;
				this.setStage(2);
				GameCanvas.spawnEffect(this.x, -60, this.elevation, (byte)0, 6, itemValue);
				break;
			}
			case 3:
			{
				// 0 goes to 1 and 1 goes to 2; state 2's row end then leads to stage 3 and any
				// prop drop.
				state = this.state;
				switch (state)
				{
				case 0:
				{
					if (GameCanvas.player.facing == 1)
					{
						this.facing = 1;
					}
					else
					{
						this.facing = 0;
					}
					this.setStage(1);
					break;
				}
				case 1:
				{
					if (GameCanvas.player.facing == 1)
					{
						this.facing = 1;
					}
					else
					{
						this.facing = 0;
					}
					this.setStage(2);
					break;
				}
				}
				break;
			}
			case 7:
			{
				state = this.state;
				switch (state)
				{
				case 0:
				{
					if (GameCanvas.player.facing == 1)
					{
						this.facing = 1;
					}
					else
					{
						this.facing = 0;
					}
					this.setStage(1);
					break;
				}
				}
				break;
			}
			case 6:
			{
				state = this.state;
				switch (state)
				{
				case 0:
				{
					this.setStage(1);
					break;
				}
				}
				break;
			}
			}
		}
		catch (Exception ex)
		{
			System.out.println("property attackedUpdate: " + this.type + ex);
		}
	}
	
	/**
	 * A frameValue of -1 draws nothing.
	 */
	public final void drawSprite(final Graphics g)
	{
		try
		{
			if (this.frameValue == -1)
			{
				return;
			}
			final int screenX = GameCanvas.toScreenX(this.x);
			// groundMin is added to the world height before converting it to screen space.
			final int screenY = GameCanvas.toScreenY(this.elevation + this.y + GameCanvas.groundMin);
			// Static parts are skipped in states 3 and 8.
			if (this.hintFrame != -1 && this.state != 8 && this.state != 3)
			{
				GameLoader.drawStaticParts(g, screenX, screenY, this.hintFrame);
			}
			switch (this.animType)
			{
			case 0:
			case 1:
			case 2:
			{
				GameLoader.drawPartList(g, 0, screenX, screenY, GameLoader.propRects, GameLoader.spriteParts[this.frameValue], 2);
				break;
			}
			default:
			{
				// Non-item frames are indices offset by this type's offsetX; offsetY and spare are
				// passed through.
				GameLoader.drawTrapSprite(g, this.facing, screenX, screenY, (int)(this.offsetX + this.frameValue), this.offsetY, this.spare);
				break;
			}
			}
		}
		catch (Exception ex)
		{
			System.out.println("proper paint: " + this.type + " " + this.state + " " + this.frameIndex + " " + this.frameValue + ex);
		}
	}
}
