/*
 * Keeps a five-row high-score table of names and scores, stored as one record in an RMS record
 * store, and shows it either as a ranked list or as a name-entry grid. The constructor loads the
 * table, and init must run before paint because it fetches the canvas, its graphics and the shared
 * sprites. checkScore picks the mode: a score above the fifth row opens entry, where keys move a
 * cursor over 43 glyph cells and build a name. Finishing inserts the score, saves the table and
 * returns to the list. Names hold glyph index plus one, so a zero byte marks an unused slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 排行榜页面
 */
public class RankScreen extends GameScreen {
    static final byte ROW_COUNT = 5;
    static final byte NAME_MAX = 6;
    static final byte RANK_SIZE = 5;
    static final byte LAST_INDEX = 4;
    static final byte FIRST_INDEX = 4;
    static final byte MIN_INDEX = 1;
    static final byte CHAR_SET_MAX = 7;
    static final byte SCORE_STEP = 15;
    static final byte SPECIAL_INDEX = 25;
    static final byte NAME_Y = 40;
    static final byte LIST_Y = 30;
    static final byte LIST_X = 67;
    static final int SCORE_LIMIT = 132;
    /**
     * Rows are ordered best first, each NAME_MAX bytes; a name ends at its first zero byte.
     */
    byte[][] rankNames;
    int[] rankScores;
    static final byte STATE_IDLE = 0;
    static final byte STATE_ENTRY = 1;
    /**
     * Bytes typed so far, each the chosen cursorIndex plus one; only the first nameLength entries
     * are read.
     */
    byte[] nameBuffer;
    /**
     * Ranges 0 to 42: cells 0 to 40 add a character, 41 deletes the last one and 42 commits.
     */
    byte cursorIndex;
    byte nameLength;
    byte pendingKey;
    int pendingScore;
    int charIndex;
    /**
     * checkScore will not open entry for a score equal to this; starting at -1 lets any score
     * qualify.
     */
    public int lastScore = -1;
    private Sprite charSheet = null;
    private Sprite topBackground = null;
    private Sprite bottomBackground = null;
    String recordStoreName = "GoGoGoRank";

    public RankScreen() {
        this.resourcePaths = new Vector();
        this.rankNames = new byte[ROW_COUNT][NAME_MAX];
        this.rankScores = new int[ROW_COUNT];
        this.nameBuffer = new byte[NAME_MAX];
        loadRanks();
    }

    @Override
    public void init(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
        this.graphics = this.canvas.graphics;
        this.charSheet = this.canvas.imageBank.fontSprite;
        this.topBackground = this.canvas.gameManager.titleBgSprite;
        this.bottomBackground = this.canvas.gameManager.bottomBarSprite;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void handleKey(int keyCode) {
        switch (this.screenState) {
            case STATE_IDLE:
                switch (keyCode) {
                    case GameCanvas.KEY_SOFT_RIGHT:
                        exitToMenu();
                        return;
                    default:
                        return;
                }
            case STATE_ENTRY:
                handleNameKey(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * Cells sit in rows of ten at grid positions 0 to 25, 30 to 44 and 48 to 49, as drawNameInput
     * places them. KEY_RIGHT and KEY_UP move one row down or up, and KEY_DOWN and KEY_LEFT step
     * one cell with wraparound.
     */
    private void handleNameKey(int keyCode) {
        switch (keyCode) {
            // Commits whatever has been typed, even an empty name.
            case GameCanvas.KEY_SOFT_RIGHT:
                insertScore();
                resetState();
                return;
            case GameCanvas.KEY_SOFT_LEFT:
            case GameCanvas.KEY_SELECT:
                if (this.cursorIndex == 41) {
                    if (this.nameLength > 0) {
                        this.nameBuffer[this.nameLength - 1] = 0;
                        this.nameLength--;
                        return;
                    }
                    return;
                } else if (this.cursorIndex == 42) {
                    insertScore();
                    resetState();
                    return;
                } else {
                    // Adding one keeps cell 0 from being stored as 0, which would read as the end
                    // of the name.
                    this.nameBuffer[this.nameLength] = this.cursorIndex;
                    this.nameBuffer[this.nameLength]++;
                    this.nameLength++;
                    // The sixth character commits at once, so nameLength never indexes past the
                    // buffer.
                    if (this.nameLength == NAME_MAX) {
                        insertScore();
                        resetState();
                        return;
                    }
                    return;
                }
            case GameCanvas.KEY_DOWN:
                this.cursorIndex++;
                if (this.cursorIndex > 42) {
                    this.cursorIndex = 0;
                    return;
                }
                return;
            case GameCanvas.KEY_LEFT:
                if (this.cursorIndex == 0) {
                    this.cursorIndex = 42;
                    return;
                } else {
                    this.cursorIndex--;
                    return;
                }
            case GameCanvas.KEY_RIGHT:
                // Example: cell 17 sits at position 17 (row 1, column 7); row 2 column 7 is blank,
                // so the next branch sends it to cell 25 at position 25.
                if (this.cursorIndex < 16) {
                    this.cursorIndex += 10;
                    return;
                } else if (this.cursorIndex < 20) {
                    this.cursorIndex = 25;
                    return;
                } else if (this.cursorIndex < 26) {
                    this.cursorIndex += 6;
                    return;
                } else if (this.cursorIndex < 31) {
                    this.cursorIndex += 10;
                    return;
                } else if (this.cursorIndex < 34) {
                    this.cursorIndex = 40;
                    return;
                } else if (this.cursorIndex < 36) {
                    this.cursorIndex += 7;
                    return;
                } else if (this.cursorIndex < 41) {
                    this.cursorIndex -= 36;
                    return;
                } else {
                    this.cursorIndex -= 33;
                    return;
                }
            case GameCanvas.KEY_UP:
                // Each branch undoes a KEY_RIGHT branch; for example cells 8 and 9 wrap up to 41
                // and 42.
                if (this.cursorIndex > 40) {
                    this.cursorIndex -= 7;
                    return;
                } else if (this.cursorIndex > 35) {
                    this.cursorIndex -= 10;
                    return;
                } else if (this.cursorIndex > 31) {
                    this.cursorIndex = 25;
                    return;
                } else if (this.cursorIndex > 25) {
                    this.cursorIndex -= 6;
                    return;
                } else if (this.cursorIndex > 9) {
                    this.cursorIndex -= 10;
                    return;
                } else if (this.cursorIndex > 7) {
                    this.cursorIndex += 33;
                    return;
                } else if (this.cursorIndex > 4) {
                    this.cursorIndex = 40;
                    return;
                } else {
                    this.cursorIndex += 36;
                    return;
                }
            default:
                return;
        }
    }

    public void checkScore(int score) {
        this.pendingScore = score;
        // Only a strictly higher score qualifies: with a fifth-place score of 10, a score of 10
        // goes straight to the list.
        if (this.pendingScore > this.rankScores[LAST_INDEX] && this.lastScore != score) {
            this.nameLength = 0;
            this.menuResult = 0;
            this.screenState = STATE_ENTRY;
            return;
        }
        this.menuResult = 0;
        this.screenState = STATE_IDLE;
    }

    public void resetState() {
        this.menuResult = 0;
        this.screenState = STATE_IDLE;
    }

    public void exitToMenu() {
        this.canvas.gameManager.resumeMenu();
        this.canvas.screenManager.startLoad(this, this.canvas.gameManager);
    }

    @Override
    public void handleKeyRelease(int keyCode) {
    }

    @Override
    public void paint() {
        switch (this.screenState) {
            case STATE_IDLE:
                drawBackground();
                drawRanking();
                return;
            case STATE_ENTRY:
                drawBackground();
                drawNameInput();
                return;
            default:
                return;
        }
    }

    /**
     * Cells are 15 pixels apart starting at (18, 95), and cell n is drawn from sheet column n*7 of
     * the top glyph row.
     */
    private void drawNameInput() {
        int promptY = 30;
        int gridX = 18;
        int gridY = 95;
        int nameX = 50;
        int nameY = 65;
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.mediumFont);
        String str = "\u8bf7\u8f93\u5165\u60a8\u7684\u540d\u5b57";
        this.graphics.drawString(str, GameScreen.centerX - (this.canvas.mediumFont.stringWidth(str) / 2), promptY, 20);
        for (int n = 0; n < 26; n++) {
            this.canvas.drawSprite((n % 10) * 15 + gridX, (n / 10) * 15 + gridY, 7, 7, n * 7, 0, this.charSheet);
        }
        // Adding 4 starts these cells on a fresh row at position 30; cell 26 lands at row 3,
        // column 0, drawn at (18, 140).
        for (int n = 26; n < 41; n++) {
            this.canvas.drawSprite(((n + 4) % 10) * 15 + gridX, ((n + 4) / 10) * 15 + gridY, 7, 7, n * 7, 0, this.charSheet);
        }
        // Adding 7 puts cells 41 and 42 at positions 48 and 49, the last two columns of row 4.
        for (int n = 41; n < 43; n++) {
            this.canvas.drawSprite(((n + 7) % 10) * 15 + gridX, ((n + 7) / 10) * 15 + gridY, 7, 7, n * 7, 0, this.charSheet);
        }
        // 光标在字符表中的位置（跳过空格）
        this.charIndex = this.cursorIndex;
        // The same shifts locate the cursor, whose highlighted glyph comes from the sheet's second
        // row, at y 7.
        if (this.charIndex >= 41) {
            this.charIndex += 7;
        } else if (this.charIndex >= 26) {
            this.charIndex += 4;
        }
        this.canvas.drawSprite((this.charIndex % 10) * 15 + gridX, (this.charIndex / 10) * 15 + gridY, 7, 7, this.cursorIndex * 7, 7, this.charSheet);
        for (int n = 0; n < this.nameLength; n++) {
            // Subtracting one turns the stored byte back into its sheet column.
            this.canvas.drawSprite((n * 15) + nameX, nameY, 7, 7, (this.nameBuffer[n] - 1) * 7, 0, this.charSheet);
        }
        // Column 301 is glyph 43 (43*7), drawn in full at the next free slot; the later slots get
        // only its one-pixel bottom line, at y 71.
        this.canvas.drawSprite((this.nameLength * 15) + nameX, nameY, 7, 7, 301, 0, this.charSheet);
        for (int n = this.nameLength + 1; n < NAME_MAX; n++) {
            this.canvas.drawSprite((n * 15) + nameX, nameY + 7 - 1, 7, 1, 301, 0, this.charSheet);
        }
        this.graphics.drawString("\u786e\u8ba4", 8, GameScreen.screenHeight - 12 - 12, 20);
        this.graphics.drawString("\u9000\u51fa", GameScreen.screenWidth - this.canvas.mediumFont.stringWidth("\u9000\u51fa") - 6, GameScreen.screenHeight - 12 - 12, 20);
    }

    /**
     * Rows are 25 pixels apart starting at y 65, with rank at x 30, name at x 67 and score digits
     * ending at x 139.
     */
    private void drawRanking() {
        String str = "\u6392 \u884c \u699c";
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.mediumFont);
        this.graphics.drawString(str, GameScreen.centerX - (this.canvas.mediumFont.stringWidth(str) / 2), 30, 20);
        for (int i = 0; i < ROW_COUNT; i++) {
            // Digit glyphs start at column 26, so column i+27 is digit i+1, giving rank numbers 1
            // to 5.
            this.canvas.drawSprite(30, ((i + 1) * 25) + 40, 7, 7, (i + 27) * 7, 0, this.charSheet);
            // Example: score 132 draws 1 from column 27 at x 125, 3 from column 29 at x 132 and 2
            // from column 28 at x 139; leading zeros are skipped, and 0 shows a single digit.
            if (this.rankScores[i] > 99) {
                this.canvas.drawSprite(125, ((i + 1) * 25) + 40, 7, 7, ((this.rankScores[i] / 100) + 26) * 7, 0, this.charSheet);
            }
            if (this.rankScores[i] > 9) {
                this.canvas.drawSprite(132, ((i + 1) * 25) + 40, 7, 7, (((this.rankScores[i] % 100) / 10) + 26) * 7, 0, this.charSheet);
            }
            this.canvas.drawSprite(139, ((i + 1) * 25) + 40, 7, 7, ((this.rankScores[i] % 10) + 26) * 7, 0, this.charSheet);
            // Stops at the first zero byte or after six characters.
            for (int k = 0; k < NAME_MAX && this.rankNames[i][k] != 0; k++) {
                this.canvas.drawSprite(67 + (k * 7), ((i + 1) * 25) + 40, 7, 7, (this.rankNames[i][k] - 1) * 7, 0, this.charSheet);
            }
        }
        this.canvas.graphics.setColor(255, 255, 255);
        this.canvas.graphics.setFont(this.canvas.mediumFont);
        this.graphics.drawString("\u9000\u51fa", GameScreen.screenWidth - this.canvas.mediumFont.stringWidth("\u9000\u51fa") - 2, GameScreen.screenHeight - 12 - 12, 20);
    }

    private void drawBackground() {
        this.canvas.drawSprite(0, 0, this.topBackground.width, this.topBackground.height, 0, 0, this.topBackground);
        this.canvas.drawSprite(0, 175, this.bottomBackground.width, this.bottomBackground.height, 0, 0, this.bottomBackground);
    }

    /**
     * Reads record 1 as five rows of 6 name bytes plus a 4-byte big-endian int, 50 bytes, in the
     * order saveRanks writes them.
     */
    public void loadRanks() {
        byte[] record;
        RecordStore rs = null;
        // 记录不存在、为空或读取失败时重置排行榜
        try {
            rs = RecordStore.openRecordStore(this.recordStoreName, false);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                clearRanks();
                saveRanks();
                return;
            }
            // The table is only copied out here; the store is closed before parsing.
            record = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
            clearRanks();
            saveRanks();
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // A record shorter than 50 bytes ends in readInt throwing EOFException, an
            // IOException, which falls through to the reset.
            for (int i = 0; i < ROW_COUNT; i++) {
                dis.read(this.rankNames[i], 0, NAME_MAX);
                this.rankScores[i] = dis.readInt();
            }
        } catch (IOException e) {
            clearRanks();
            saveRanks();
        }
    }

    /**
     * Zeroing the first name byte is enough to blank a name, since every reader stops at the first
     * zero.
     */
    public void clearRanks() {
        for (int i = LAST_INDEX; i >= 0; i--) {
            this.rankNames[i][0] = 0;
            this.rankScores[i] = 0;
        }
    }

    /**
     * Deleting and recreating the store leaves this as its only record, with record ID 1, the ID
     * loadRanks reads.
     */
    public void saveRanks() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < ROW_COUNT; i++) {
                dos.write(this.rankNames[i], 0, NAME_MAX);
                dos.writeInt(this.rankScores[i]);
            }
        } catch (IOException e) {
            return;
        }
        byte[] data = baos.toByteArray();
        try {
            // Ignored because the store may not exist yet, as on the first save.
            RecordStore.deleteRecordStore(this.recordStoreName);
        } catch (RecordStoreException e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(this.recordStoreName, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
        }
    }

    /**
     * Takes the first row the pending score strictly beats, so a new score goes below equal ones.
     * Example: scores 50, 40, 30, 20, 10 and pending 35 give i = 2; rows 2 and 3 move to 3 and 4,
     * and 10 drops off.
     */
    private void insertScore() {
        for (int i = 0; i < ROW_COUNT; i++) {
            if (this.pendingScore > this.rankScores[i]) {
                // 将后面的名次依次下移
                for (int j = LAST_INDEX; j > i; j--) {
                    this.rankScores[j] = this.rankScores[j - 1];
                    for (int k = 0; k < NAME_MAX; k++) {
                        this.rankNames[j][k] = this.rankNames[j - 1][k];
                    }
                }
                this.rankScores[i] = this.pendingScore;
                for (int n = 0; n < this.nameLength; n++) {
                    this.rankNames[i][n] = this.nameBuffer[n];
                }
                // Zero-fill clears bytes left from the name that used to be in this row.
                for (int n = this.nameLength; n < NAME_MAX; n++) {
                    this.rankNames[i][n] = 0;
                }
                saveRanks();
                break;
            }
        }
        // When no row is beaten nothing is saved, but the screen still returns to the list.
        resetState();
    }
}
