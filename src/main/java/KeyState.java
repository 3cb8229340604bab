/*
 * Turns raw Canvas key codes into logical directions, fire, clear and soft keys, and keeps a bit
 * mask of the keys held down. initKeyCodes must run first to load the fixed key codes and fill the
 * direction table. Each direction test reads GameScreen.rotation, so a code or keypad digit counts
 * as a different direction depending on that value. pressKey and releaseKey call these tests to
 * set or clear bits in heldKeys, which other code can poll.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Represents the state of a one or more keys.  Useful for 
 * implementing some polling based key retrieval methods.
 */
public final class KeyState {
	
    /**
     * Direction codes indexed by (direction + GameScreen.rotation) % 4, filled by initKeyCodes in
     * the order up, left, down, right.
     */
    private static final int[] keyCodes = new int[4];
    /**
     * Keypad digit tested alongside the key code at the same index, so index i pairs keyCodes[i]
     * with digit keyDigits[i].
     */
    private static final int[] keyDigits = new int[] { 2, 4, 8, 6 };
    
    private static int keyUp;
    private static int keyLeft;
    private static int keyRight;
    private static int keyDown;
    private static int keyFire;
    private static int keyClear;
    /**
     * Hold 1000 and 2000 until initKeyCodes sets them to -6 and -7.
     */
    private static int keySoftLeft = 1000;
    private static int keySoftRight = 2000;

    /**
     * Bits 0 to 4 are up, left, right, down and fire (1, 2, 4, 8, 0x10). Digit n uses bit n+5.
     * Bits 15 to 18 are star, hash, soft left and soft right.
     */
    public static int heldKeys;
    
    public static void initKeyCodes(Canvas screen) {
         
        if (screen == null) {
            // A null screen fails here, and none of the codes are loaded.
            throw new IllegalArgumentException("n");
        }

        // fixed key codes of the classic keypad
		keyUp = -1;
		keyLeft = -3;
		keyRight = -4;
		keyDown = -2;
		keyFire = -5;
		keyClear = -8;
		keySoftLeft = -6;
		keySoftRight = -7;

        // The order up, left, down, right matches the digit order 2, 4, 8, 6, so each index pairs
        // a code with its digit.
        keyCodes[0] = keyUp;
        keyCodes[1] = keyLeft;
        keyCodes[2] = keyDown;
        keyCodes[3] = keyRight;
    }
    
    public final static boolean isUp(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}
    		
    	// With rotation 0, up is code -1 or digit 2. With rotation 1, index 1 is used, so left's
    	// code -3 or digit 4 counts as up.
    	if ((keyCodes[(0 + GameScreen.rotation) % 4] == keyCode) || matchesDigit(keyDigits[(0 + GameScreen.rotation) % 4], keyCode)) {
    		return true;
    	}
    	return false;
    }

    public final static boolean isLeft(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}

    	if ((keyCodes[(1 + GameScreen.rotation) % 4] == keyCode) || matchesDigit(keyDigits[(1 + GameScreen.rotation) % 4], keyCode)) {
    		return true;
    	}
    	return false;
    }
        
    public final static boolean isRight(int keyCode) {
    	
    	if (keyCode == 0) {
    		return false;
    	}
    		
    	if ((keyCodes[(3 + GameScreen.rotation) % 4] == keyCode) || matchesDigit(keyDigits[(3 + GameScreen.rotation) % 4], keyCode)) {
    		return true;
    	}
    	return false;
    }
    
    public final static boolean isDown(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}

    	if ((keyCodes[(2 + GameScreen.rotation) % 4] == keyCode) || matchesDigit(keyDigits[(2 + GameScreen.rotation) % 4], keyCode)) {
    		return true;
    	}
    	return false;
    }
    
    public final static boolean isFire(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}

    	// Fire is not rotated. It matches keyFire (-5) or digit 5.
    	if (	keyCode == keyFire ||
				matchesDigit(5, keyCode)) {
    		return true;
    	}
    	return false;
    }
    
    public final static boolean isClear(int keyCode) {
    	
    	if (keyCode == 0) {
    		return false;
    	}
    		
    	if (keyCode == keyClear) {
    		return true;
    	}
    	return false;
    }
    
    public final static boolean isSoftLeft(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}

		// The device soft key code counts only when rotation is 0. The fixed codes -1000 and -1001
		// count at any rotation.
		if (GameScreen.rotation == 0) {
			if (	-1000 == keyCode ||
					keyCode == keySoftLeft) {
				return true;
			}
			return false;
		}
		
		if (-1000 == keyCode) {
			return true;
		}
		return false;
    }
    
    public final static boolean isSoftRight(int keyCode) {

    	if (keyCode == 0) {
    		return false;
    	}

		if (GameScreen.rotation == 0) {
			if (	-1001 == keyCode ||
					keyCode == keySoftRight) {
				return true;
			}
			return false;
		}
		
		if (-1001 == keyCode) {
			return true;
		}
		return false;
    }

	private static boolean isStar(int keyCode) {
    	
    	if (keyCode == 0) {
    		return false;
    	}
    		
    	if (keyCode == Canvas.KEY_STAR) {
    		return true;
    	}
    	return false;
    }

	private static boolean isHash(int keyCode) {
    	
    	if (keyCode == 0) {
    		return false;
    	}
    		
    	if (keyCode == Canvas.KEY_POUND) {
    		return true;
    	}
    	return false;
    }

    public final static boolean matchesDigit(int digit, int keyCode) {

        boolean matches = false;

        // Digits outside 0 to 9 hit the default case and never match.
        switch (digit) {
			case 0:
	            matches = (keyCode == Canvas.KEY_NUM0);
	            break;
	        case 1:
	            matches = (keyCode == Canvas.KEY_NUM1);
	            break;
	        case 2:
	            matches = (keyCode == Canvas.KEY_NUM2);
	            break;
	        case 3:
	            matches = (keyCode == Canvas.KEY_NUM3);
	            break;
	        case 4:
	            matches = (keyCode == Canvas.KEY_NUM4);
	            break;
	        case 5:
	            matches = (keyCode == Canvas.KEY_NUM5);
	            break;
	        case 6:
	            matches = (keyCode == Canvas.KEY_NUM6);
	            break;
	        case 7:
	            matches = (keyCode == Canvas.KEY_NUM7);
	            break;
	        case 8:
	            matches = (keyCode == Canvas.KEY_NUM8);
	            break;
	        case 9:
	            matches = (keyCode == Canvas.KEY_NUM9);
	            break;
			default:
				break;
        } // switch

        return matches;
    } // matches
    
    public final static boolean isActive() {
        // keyClear starts at 0, so this becomes true once initKeyCodes has set it to -8.
        return (keyClear != 0);
    }
    
    public final static int getKeyRight() {
    	return keyRight;
    }
    
    public final static int getKeyDown() {
    	return keyDown;
    }
    
    public final static int getKeyFire() {
    	return keyFire;
    }
    
    public final static int getSoftLeftCode() {
    	// The fixed code that isSoftLeft accepts at any rotation.
    	return -1000;
    }
    
    public final static int getSoftRightCode() {
    	return -1001;
    }

    // sets the state bits of the given key
    public static int pressKey(int keyCode) {
    	// Only the first matching direction sets a bit, and fire is tested first. Key '2' at
    	// rotation 0 fails the fire, right and down tests, then sets up (1).
    	if (isFire(keyCode)) {
    		heldKeys |= 0x10;
    	} else if (isRight(keyCode)) {
    		heldKeys |= 4;
    	} else if (isDown(keyCode)) {
    		heldKeys |= 8;
    	} else if (isUp(keyCode)) {
    		heldKeys |= 1;
    	} else if (isLeft(keyCode)) {
    		heldKeys |= 2;
    	}

    	if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
    		// Digit codes are consecutive from KEY_NUM0, so '2' sets bit 7 (0x80). Key '2'
    		// therefore leaves 0x81 in total.
    		heldKeys |= 1 << keyCode - Canvas.KEY_NUM0 + 5;
    	} else if (isStar(keyCode)) {
    		heldKeys |= 0x8000;
    	} else if (isHash(keyCode)) {
    		heldKeys |= 0x10000;
    	} else if (isSoftLeft(keyCode)) {
    		heldKeys |= 0x20000;
    	} else if (isSoftRight(keyCode)) {
    		heldKeys |= 0x40000;
    	}
    	return heldKeys;
    }

    // clears the state bits of the given key
    public static int releaseKey(int keyCode) {
    	// Mirrors pressKey with the same order and bits, so a press followed by a release of one
    	// code clears exactly what it set.
    	if (isFire(keyCode)) {
    		heldKeys &= ~0x10;
    	} else if (isRight(keyCode)) {
    		heldKeys &= ~4;
    	} else if (isDown(keyCode)) {
    		heldKeys &= ~8;
    	} else if (isUp(keyCode)) {
    		heldKeys &= ~1;
    	} else if (isLeft(keyCode)) {
    		heldKeys &= ~2;
    	}

    	if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
    		heldKeys &= ~(1 << keyCode - Canvas.KEY_NUM0 + 5);
    	} else if (isStar(keyCode)) {
    		heldKeys &= ~0x8000;
    	} else if (isHash(keyCode)) {
    		heldKeys &= ~0x10000;
    	} else if (isSoftLeft(keyCode)) {
    		heldKeys &= ~0x20000;
    	} else if (isSoftRight(keyCode)) {
    		heldKeys &= ~0x40000;
    	}
    	return heldKeys;
    }
    
}
