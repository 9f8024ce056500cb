/*
 * Interprets a binary event script. loadScript reads a numbered resource into a byte array. seekTo
 * places a shared read cursor at a section through a header offset table. Each runOpcode call then
 * decodes one command byte and its operands and dispatches the command to GameScreen, GameData or
 * the local findItem and findUnit checks. Operands are read before skipFlag is tested, so the
 * cursor stays aligned with the command stream even inside a skipped block. The argument fields
 * are scratch state that each command overwrites.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptRunner {
    private byte[] script;               // raw script bytes
    private int operand1;                // opcode argument (int)
    private int operand2;                // opcode argument (int)
    private int operand3;                // opcode argument (int)
    private int operand4;                // opcode argument (int)
    private int operand5;                // opcode argument (int)
    private int opcode;                  // current opcode
    private String text1;                // opcode string argument
    private String text2;                // opcode string argument
    private byte byteArg1;               // opcode byte argument
    private byte byteArg2;               // opcode byte argument
    private byte byteArg3;               // opcode byte argument
    private byte byteArg4;               // opcode byte argument
    private byte byteArg5;               // opcode byte argument
    private byte byteArg6;               // opcode byte argument
    private byte byteArg7;               // opcode byte argument
    /**
     * Written by command 73 with a 1-based index and read by command 72 at index mapId - 1, so for
     * map 3 command 72 uses registers[2].
     */
    private byte[] registers = new byte[30]; // script registers
    private int readPos;                 // reading position
    /**
     * Set or cleared by commands 38, 40, 76 to 79, 98 and 102 and toggled by 62; while it is set,
     * commands 39, 62, 88 and 103 still act.
     */
    private boolean skipFlag;            // when set, most commands are read but not executed

    /**
     * Reads the whole resource into a 65536-byte buffer, so at most that many bytes are kept. This
     * method does not reset readPos, and callers position the cursor with seekTo, as command 72
     * does.
     */
    public final void loadScript(int number) {
        byte[] buffer = new byte[65536];
        int total = 0;
        try {
            InputStream in = getClass().getResourceAsStream(GameData.scriptPathPrefix + number + ".bin");
            int count;
            // The loop ends when read returns -1 at end of stream, or 0 once the buffer is full
            // and the requested length drops to zero.
            while ((count = in.read(buffer, total, buffer.length - total)) > 0) {
                total += count;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copies only the bytes actually read, so script.length equals the loaded size; after an
        // IOException it holds whatever was read before the failure.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(buffer, 0, total);
        script = baos.toByteArray();
    }

    // Reads one command with its arguments and runs it.
    public final void runOpcode(GameScreen screen) {
        // readByte returns a signed byte, so values above 127 come back negative and match no
        // case; an unknown opcode consumes only its own byte.
        opcode = readByte();
        switch (opcode) {
            // Consumes one operand byte and does nothing else with it.
            case 0:
                byteArg1 = readByte();
                break;
            case 1:
                // Drops the dialog strings and sets GameScreen.controlMode to 1.
                if (!skipFlag) {
                    text1 = null;
                    text2 = null;
                    System.gc();
                    GameScreen.controlMode = 1;
                }
                break;
            case 2:
                byteArg1 = readByte();
                operand1 = readInt();
                operand2 = readInt();

                if (!skipFlag) {
                    GameScreen.addRole(byteArg1, operand1, operand2);
                }
                break;
            case 3:
                byteArg1 = readByte();
                operand1 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                text1 = readString();
                text2 = readString();

                if (!skipFlag) {
                    GameScreen.showDialog(byteArg1, operand1, byteArg2, byteArg3, text1, text2);
                }
                break;
            case 4:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.loadStage(byteArg1);
                }
                break;
            case 5:
                text1 = readString();
                if (!skipFlag) {
                    GameScreen.showMessage(text1, true);
                }
                break;
            case 6:
                operand1 = readInt();
                if (!skipFlag) {
                    screen.shake(operand1);
                }
                break;
            case 7:
                operand1 = readInt();
                operand2 = readInt();
                // The third operand is a single byte, so this command carries 4 + 4 + 1 operand
                // bytes.
                operand3 = readByte();
                if (!skipFlag) {
                    screen.moveCamera(operand1, operand2, operand3);
                }
                break;
            case 8:
                // The operand is one byte, although it is stored in an int field.
                operand1 = readByte();
                if (!skipFlag) {
                    screen.centerCameraOnLeader(operand1, true);
                }
                break;
            case 9:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                if (!skipFlag) {
                    screen.walk(byteArg1, byteArg2, operand1, byteArg3, byteArg4);
                }
                break;
            case 10:
                byteArg1 = readByte();
                operand1 = readInt();
                operand2 = readInt();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.placeRole(byteArg1, operand1, operand2, byteArg2);
                }
                break;
            case 11:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.faceRole(byteArg1, byteArg2);
                }
                break;
            case 12:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.showMarker(byteArg1, byteArg2);
                }
                break;
            case 13:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.addItem(byteArg1);
                }
                break;
            case 14:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.addEquipment(byteArg1);
                }
                break;
            case 15:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.addConsumable(byteArg1);
                }
                break;
            case 16:
                byteArg1 = readByte();
                operand1 = readInt();
                operand2 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                if (!skipFlag) {
                    screen.walkTo(byteArg1, operand1, operand2, byteArg2, byteArg3);
                }
                break;
            case 17:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                operand2 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                if (!skipFlag) {
                    screen.walkPath2(byteArg1, byteArg2, operand1, byteArg3, operand2, byteArg4, byteArg5);
                }
                break;
            case 18:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                operand2 = readInt();
                byteArg4 = readByte();
                operand3 = readInt();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipFlag) {
                    screen.walkPath3(byteArg1, byteArg2, operand1, byteArg3, operand2, byteArg4, operand3, byteArg5, byteArg6);
                }
                break;
            case 19:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.joinParty(byteArg1);
                }
                break;
            case 20:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.leaveParty(byteArg1);
                }
                break;
            case 21:
                byteArg1 = readByte();
                operand1 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                operand2 = readInt();
                operand3 = readInt();
                operand4 = readInt();
                operand5 = readInt();
                if (!skipFlag) {
                    screen.spawnMonster(byteArg1, operand1, byteArg2, byteArg3, operand2, operand3, operand4, operand5);
                }
                break;
            case 22:
                // Operand bytes are 1 + 4 + 1 + 1 + 1 + 4 + 4 + 1; byteArg2 is not read here and
                // is not passed on.
                byteArg1 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                byteArg5 = readByte();
                operand2 = readInt();
                operand3 = readInt();
                byteArg6 = readByte();
                if (!skipFlag) {
                    GameScreen.spawnNpc(byteArg1, operand1, byteArg3, byteArg4, byteArg5, operand2, operand3, byteArg6);
                }
                break;
            case 23:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.turnNpc(byteArg1, byteArg2);
                }
                break;
            case 24:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.addEnemy(byteArg1);
                }
                break;
            case 25:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                byteArg4 = readByte();
                byteArg5 = readByte();
                if (!skipFlag) {
                    screen.moveNpc(byteArg1, byteArg2, operand1, byteArg3, byteArg4, byteArg5);
                }
                break;
            case 26:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                operand2 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipFlag) {
                    screen.moveNpcPath2(byteArg1, byteArg2, operand1, byteArg3, operand2, byteArg4, byteArg5, byteArg6);
                }
                break;
            case 27:
                byteArg1 = readByte();
                byteArg2 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                operand2 = readInt();
                byteArg4 = readByte();
                operand3 = readInt();
                byteArg5 = readByte();
                byteArg6 = readByte();
                byteArg7 = readByte();
                if (!skipFlag) {
                    screen.moveNpcPath3(byteArg1, byteArg2, operand1, byteArg3, operand2, byteArg4, operand3, byteArg5, byteArg6, byteArg7);
                }
                break;
            case 28:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.setNpcAction(byteArg1, byteArg2);
                }
                break;
            case 29:
                byteArg1 = readByte();
                operand1 = readInt();
                if (!skipFlag) {
                    GameData.map.removeEntry(byteArg1, operand1);
                }
                break;
            case 30:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.setNpcEnabled(byteArg1, byteArg2);
                }
                break;
            case 31:
                if (!skipFlag) {
                    screen.blackoutOn();
                }
                break;
            case 32:
                if (!skipFlag) {
                    screen.blackoutOff();
                }
                break;
            case 33:
                byteArg1 = readByte();
                operand1 = readInt();
                byteArg3 = readByte();
                if (!skipFlag) {
                    GameData.map.setEntryText(byteArg1, operand1, byteArg3);
                }
                break;
            case 34:
                text1 = readString();
                text2 = readString();
                if (!skipFlag) {
                    screen.showMenu(text1, text2);
                }
                break;
            case 35:
                operand1 = readInt();
                if (!skipFlag) {
                    GameScreen.addExp(operand1);
                }
                break;
            case 36:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                operand1 = readInt();
                byteArg4 = readByte();
                byteArg5 = readByte();
                byteArg6 = readByte();
                if (!skipFlag) {
                    screen.addTask(byteArg1, byteArg2, byteArg3, operand1, byteArg4, byteArg5, byteArg6);
                }
                break;
            case 37:
                if (!skipFlag) {
                    screen.runTasks();
                }
                break;
            case 38:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                if (!skipFlag) {
                    // findItem leaves skipFlag cleared when the item requirement is met and set
                    // otherwise.
                    findItem(byteArg1, byteArg2, byteArg3);
                }
                break;
            case 39:
                // Clears skipFlag even inside a skipped block, which ends the block.
                skipFlag = false;
                break;
            case 40:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    // findUnit clears skipFlag only if a role matches both id and level.
                    findUnit(byteArg1, byteArg2);
                }
                break;
            case 41:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.startBattle(byteArg1, byteArg2);
                }
                break;
            case 42:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.removeNpc(byteArg1);
                }
                break;
            case 43:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.addSkill(byteArg1, byteArg2);
                }
                break;
            case 44:
                operand1 = readInt();
                if (!skipFlag) {
                    GameScreen.addMoney(operand1);
                }
                break;
            case 45:
                operand1 = readInt();
                if (!skipFlag) {
                    GameScreen.spendMoney(operand1);
                }
                break;
            case 46:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.useConsumable(byteArg1);
                }
                break;
            case 47:
                operand1 = readInt();
                operand2 = readInt();
                operand3 = readInt();
                operand4 = readInt();
                operand5 = readInt();
                if (!skipFlag) {
                    GameScreen.setMonsterBox(operand1, operand2, operand3, operand4, operand5);
                }
                break;
            case 48:
                if (!skipFlag) {
                    GameScreen.openSaveMenu();
                }
                break;
            case 49:
                if (!skipFlag) {
                    GameScreen.startBackdrop();
                }
                break;
            case 50:
                if (!skipFlag) {
                    GameScreen.stopBackdrop();
                }
                break;
            case 51:
                if (!skipFlag) {
                    GameScreen.startSwimming();
                }
                break;
            case 52:
                if (!skipFlag) {
                    GameScreen.stopSwimming();
                }
                break;
            case 53:
                operand1 = readInt();
                operand2 = readInt();
                byteArg1 = readByte();
                byteArg2 = readByte();

                if (!skipFlag) {
                    // byteArg2 is a 1-based slot that also becomes the count. For example,
                    // byteArg2 = 3 writes index 2 and sets extraCount to 3, so slots must be
                    // written in ascending order to keep the count covering them.
                    GameData.map.extraValuesA[byteArg2 - 1] = operand1;
                    GameData.map.extraValuesB[byteArg2 - 1] = operand2;
                    GameData.map.extraTypes[byteArg2 - 1] = byteArg1;
                    GameData.map.extraCount = byteArg2;
                }
                break;
            case 54:
                if (!skipFlag) {
                    // Only the count is reset; the three arrays keep their old values.
                    GameData.map.extraCount = 0;
                }
                break;
            case 55:
                operand1 = readInt();
                operand2 = readInt();
                byteArg1 = readByte();
                byteArg2 = readByte();

                if (!skipFlag) {
                    GameScreen.setSlot(operand1, operand2, byteArg1, byteArg2);
                }
                break;
            case 56:
                if (!skipFlag) {
                    GameScreen.clearSlots();
                }
                break;
            case 57:
                if (!skipFlag) {
                    GameScreen.startFlying();
                }
                break;
            case 58:
                if (!skipFlag) {
                    GameScreen.stopFlying();
                }
                break;
            case 59:
                // Consumes 4 + 4 + 1 operand bytes with no further action.
                operand1 = readInt();
                operand2 = readInt();
                byteArg1 = readByte();
                break;
            case 60:
                // Has no operands and no action.
                break;
            case 61:
                operand1 = readInt();
                operand2 = readInt();
                if (!skipFlag) {
                    GameData.map.setCamera(operand1, operand2);
                }
                break;
            case 62:
                // The toggle runs regardless of skipFlag, so a second 62 ends a block that the
                // first one started skipping.
                if (skipFlag) {
                    skipFlag = false;
                } else {
                    skipFlag = true;
                }
                break;

            case 63:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.openEventPanel(byteArg1, byteArg2);
                }
                break;
            case 64:
                operand1 = readInt();
                if (!skipFlag) {
                    GameScreen.clearSpot(operand1);
                }
                break;
            case 65:
                if (!skipFlag) {
                    screen.flash();
                }
                break;
            case 66:
                text1 = readString();
                if (!skipFlag) {
                    GameScreen.showPrompt(text1);
                }
                break;
            case 67:
                byteArg1 = readByte();
                text1 = readString();
                if (!skipFlag) {

                    screen.showPage(byteArg1, text1);
                }
                break;
            case 68:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.setRoleAction(byteArg1, byteArg2);
                }
                break;
            case 69:
                // Consumes two operand bytes with no further action.
                byteArg1 = readByte();
                byteArg2 = readByte();
                break;
            case 70:
                byteArg1 = readByte();
                operand1 = readInt();
                operand2 = readInt();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.placeNpc(byteArg1, operand1, operand2, byteArg2);
                }
                break;
            case 71:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    if (byteArg2 == 0) {
                        // The role number is 1-based; byteArg2 = 0 hides the role and any other
                        // value shows it.
                        GameData.roles[byteArg1 - 1].visible = false;
                    } else {
                        GameData.roles[byteArg1 - 1].visible = true;
                    }
                }
                break;
            case 72:
                operand1 = readInt();
                if (!skipFlag) {
                    // Loads the numbered script, then jumps to the section stored in the register
                    // for the current map. seekTo resets the cursor, so the next runOpcode call
                    // reads from the new script.
                    loadScript(operand1);
                    seekTo(registers[GameData.map.mapId - 1]);
                }
                break;
            case 73:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    // Register numbers are 1-based, so byteArg1 = 1 writes registers[0].
                    registers[(byteArg1 - 1)] = byteArg2;
                }
                break;
            case 74:
                byteArg1 = readByte();
                if (!skipFlag) {
                    screen.addSpecialEnemy(byteArg1);
                }
                break;
            case 75:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // Sets the value that commands 76 to 79 compare against.
                    GameScreen.resumeEntry = byteArg1;
                }
                break;
            case 76:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // The compare runs only while skipFlag is clear, so inside a skipped block the
                    // block keeps skipping until command 39 or 62. Otherwise the flag clears only
                    // when resumeEntry equals the operand.
                    if (GameScreen.resumeEntry == byteArg1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 77:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // The block runs only when resumeEntry is greater than the operand; equal
                    // values skip it.
                    if (GameScreen.resumeEntry > byteArg1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 78:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // The block runs only when resumeEntry is less than the operand.
                    if (GameScreen.resumeEntry < byteArg1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 79:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // The block runs only when resumeEntry differs from the operand.
                    if (GameScreen.resumeEntry != byteArg1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 80:
                if (!skipFlag) {
                    screen.letterboxOn();
                }
                break;
            case 81:
                byteArg1 = readByte();
                byteArg2 = readByte();
                byteArg3 = readByte();
                if (!skipFlag) {
                    screen.showPortrait(byteArg1, byteArg2, byteArg3);
                }
                break;
            case 82:
                if (!skipFlag) {
                    screen.letterboxOff();
                }
                break;
            case 83:
                if (!skipFlag) {
                    GameScreen.music.stopPlayback();
                }
                break;
            case 84:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.setSpriteMode(byteArg1, byteArg2);
                }
                break;
            case 85:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // Jumps within the current script to the section numbered by the operand.
                    seekTo(byteArg1);
                }
                break;
            case 86:
                if (!skipFlag) {
                    // Gives the first three roles fixed skill lists, changes lastAttackTime on
                    // roles 1 and 2, and sets every role to level 30 followed by refresh.
                    // GameData.roles must hold at least three entries.
                    GameData.roles[1].lastAttackTime = 8;
                    GameData.roles[2].lastAttackTime = 8;
                    GameData.roles[0].skillIds = new byte[]{3, 6, 9, 12, 15, 0, 0, 0, 0, 0};
                    GameData.roles[1].skillIds = new byte[]{21, 24, 27, 30, 33, 36, 0, 0, 0, 0};
                    GameData.roles[2].skillIds = new byte[]{39, 42, 45, 48, 51, 54, 0, 0, 0, 0};
                    for (int i = 0; i < GameData.roles.length; ++i) {
                        GameData.roles[i].level = 30;
                        GameData.roles[i].refresh();
                    }

                }
                break;
            case 87:
                if (!skipFlag) {
                    // Resets the same three roles to a single skill each and every role to level
                    // 1, refreshing each role after its level change.
                    GameData.roles[1].lastAttackTime = 0;
                    GameData.roles[2].lastAttackTime = 0;
                    GameData.roles[0].skillIds = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    GameData.roles[1].skillIds = new byte[]{13, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    GameData.roles[2].skillIds = new byte[]{7, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    for (int i = 0; i < GameData.roles.length; ++i) {
                        GameData.roles[i].level = 1;
                        GameData.roles[i].refresh();
                    }
                }
                break;
            case 88:
                // Runs even while skipFlag is set.
                screen.returnFromSideScript();
                break;
            case 89:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    GameScreen.setStageFlyFlag(byteArg1, byteArg2);
                }
                break;
            case 90:
                if (!skipFlag) {
                    GameScreen.startFadeIn();
                }
                break;
            case 91:
                text1 = readString();
                if (!skipFlag) {
                    GameScreen.showFullScreenPrompt(text1);
                }
                break;
            case 92:
                if (!skipFlag) {
                    GameScreen.screenState = 8;
                }
                break;
            case 93:
                if (!skipFlag) {
                    GameScreen.enterEnding();
                }
                break;
            case 94:
                byteArg1 = readByte();
                if (!skipFlag) {
                    // Increments the count for the 1-based id byteArg1 in inventory group 2 of the
                    // first role.
                    GameData.roles[0].inventory.counts[2][byteArg1 - 1]++;
                }
                break;
            case 95:
                operand1 = readInt();
                if (!skipFlag) {
                    GameScreen.disableMonster(operand1);
                }
                break;
            case 96:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.setBonusMode(byteArg1);
                }
                break;
            case 97:
                if (!skipFlag) {
                    screen.raiseDrinkLevel();
                }
                break;
            case 98:
                operand1 = readInt();
                if (!skipFlag) {
                    // The block runs only when GameData.achievement is at least the operand.
                    if (GameData.achievement >= operand1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 99:
                byteArg1 = readByte();
                byteArg2 = readByte();
                if (!skipFlag) {
                    screen.startScriptedBattle(byteArg1, byteArg2);
                }
                break;
            case 100:
                byteArg1 = readByte();
                operand1 = readInt();
                operand2 = readInt();
                byteArg2 = readByte();
                byteArg3 = readByte();
                byteArg4 = readByte();
                if (!skipFlag) {
                    screen.playAnimation(byteArg1, operand1, operand2, byteArg2, byteArg3, byteArg4);
                }
                break;
            case 101:
                byteArg1 = readByte();
                if (!skipFlag) {
                    GameScreen.addLevels(byteArg1);
                }
                break;
            case 102:
                operand1 = readInt();
                if (!skipFlag) {
                    System.out.println("gold:" + operand1 + "thisgold:" + GameData.roles[0].gold);
                    // The block runs only when the first role's gold is at least the operand; the
                    // line above prints both values to standard output.
                    if (GameData.roles[0].gold >= operand1) {
                        skipFlag = false;
                    } else {
                        skipFlag = true;
                    }
                }
                break;
            case 103:
                // Runs even while skipFlag is set, and has no operands.
                GameScreen.checkLicense();
                break;
        }

    }

    // Jumps to a section: the header holds a 2-byte offset per section.
    protected final void seekTo(byte section) {
        // The header entry for section n sits at bytes 2n and 2n + 1 and holds a little-endian
        // offset. That offset is counted from the byte after the entry, so the cursor ends at 2n +
        // 2 + offset.
        readPos = 0;
        skipBytes((section * 2));
        byte[] bytes = new byte[2];
        bytes[0] = script[readPos++];
        bytes[1] = script[readPos++];
        int i = 0;
        // For example, section 1 with header bytes 0x10, 0x00 gives an offset of 16, so readPos
        // ends at 4 + 16 = 20.
        int offset = bytes[0] & 0xFF;
        for (i = 1; i < 2; i++) {
            offset = offset + ((bytes[1] & 0xFF) << (8));
        }
        skipBytes(offset);
    }

    /**
     * Clears skipFlag at the start, so an empty slot list counts as found. gid 0 and 1 are
     * searched by slot id, gid 2 is indexed directly by item id, and any gid above 2 is left
     * found.
     */
    private void findItem(int gid, int itemid, int demand) {
        skipFlag = false;
        Role[] units = GameData.roles;
        if (gid < 2) {
            // Stops at the first slot whose id equals itemid with a count of at least demand; any
            // slot that does not match sets the flag, which stays set if no later slot matches.
            for (int i = 0; i < units[0].inventory.slotIds[gid].length; i++) {
                if (units[0].inventory.slotIds[gid][i] == itemid
                        && units[0].inventory.counts[gid][i] >= demand) {
                    skipFlag = false;
                    break;
                } else {
                    skipFlag = true;
                }
            }
        } else if (gid == 2) {
            for (int i = 0; i < units[0].inventory.slotIds[gid].length; i++) {
                System.out.println("gid:" + units[0].inventory.slotIds[gid][i] + "itemid:" + itemid);
                // The check reads counts[2][itemid - 1] directly, so item id 5 uses index 4,
                // whatever the slot id printed above.
                if (units[0].inventory.counts[gid][itemid - 1] >= demand) {
                    skipFlag = false;
                    break;
                } else {
                    skipFlag = true;
                }
            }
        }
    }

    /**
     * Clears skipFlag if any role has this roleId and exactly this level, and sets it otherwise;
     * an empty role array leaves it cleared.
     */
    private void findUnit(int id, int lv) {
        skipFlag = false;
        Role[] units = GameData.roles;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx].roleId == id && units[idx].level == lv) {
                skipFlag = false;
                // Setting idx to the array length ends the loop right after a match, so a later
                // role cannot set the flag again.
                idx = units.length;
            } else {
                skipFlag = true;
            }
        }
    }

    /**
     * The byte is returned signed, so callers see values 128 to 255 as negative numbers.
     */
    private byte readByte() {
        return this.script[this.readPos++];
    }

    /**
     * Reads four bytes as a little-endian int.
     */
    private int readInt() {
        byte[] bytes = new byte[4];
        bytes[0] = this.script[this.readPos++];
        bytes[1] = this.script[this.readPos++];
        bytes[2] = this.script[this.readPos++];
        bytes[3] = this.script[this.readPos++];
        int i = 0;
        int value = bytes[0] & 0xFF;
        for (i = 1; i < 4; i++) {
            // For example, bytes 0x2C, 0x01, 0x00, 0x00 give 0x2C + (0x01 << 8) = 300.
            value = value + ((bytes[i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Decodes a string stored as a 2-byte big-endian byte count followed by UTF-8-style sequences
     * of one, two or three bytes.
     */
    private String readString() {
        // The length counts bytes, not characters, so the char array can be longer than the text
        // it ends up holding.
        int size = script[readPos++] << 8 | script[readPos++] & 0xFF;

        char[] chars = new char[size];

        int read = 0;
        int write = 0;
        while (read < size) {

            // A byte with a clear top bit is a single ASCII character.
            if (script[readPos] >>> 7 == 0) {
                chars[write++] = (char) script[readPos++];
                read++;
            } else if (script[readPos] < 0xffffffe0 && script[readPos] >= 0xffffffc0) {
                chars[write++] = (char) ((script[readPos++] & 0x1F) << 6 | script[readPos++] & 0x3F);
                read += 2;
            } else if (script[readPos] < 0xfffffff0 && script[readPos] >= 0xffffffe0) {
                chars[write++] = (char) ((script[readPos++] & 0x0F) << 12 | (script[readPos++] & 0x3F) << 6 | script[readPos++] & 0x3F);
                read += 3;
            }
        }
        // Only the decoded characters are used; write is at most read, because each multi-byte
        // sequence yields one char.
        return new String(chars, 0, write);
    }

    /**
     * Moves the cursor forward by a relative count; seekTo uses it both to reach a header entry
     * and to jump to a section.
     */
    private void skipBytes(int i) {
        this.readPos += i;
    }

}
