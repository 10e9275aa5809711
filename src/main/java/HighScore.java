/*
 * Keeps the five-entry high-score table, and the screen that shows it or takes a new name. The
 * table lives in scoreNames and scores; the constructor loads it from a record store, and
 * insertScore writes it back through saveRecords whenever a new score is placed. setScore chooses
 * state 1 (name entry) or state 0 (ranking), and paint and handleKey switch on that state; init
 * must run first to take the canvas and its two sprites. Names are stored as glyph index plus one,
 * so a zero byte ends a name, and glyphs are 7-pixel cells of the font image.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScore extends BaseScreen
{

    static final byte FIRST_CHAR_ROW = 5;
    static final byte NAME_LENGTH = 6;
    static final byte RANK_COUNT = 5;
    static final byte ROW_STEP = 4;
    static final byte COL_STEP = 4;
    static final byte MIN_INDEX = 1;
    static final byte ROW_MAX = 7;
    static final byte CHAR_SLOT = 15;
    static final byte DIGIT_START = 25;
    static final byte CHAR_TOTAL = 40;
    static final byte GAP = 30;
    static final byte RANK_NAME_X = 67;
    static final int RANK_SCORE_X = 132;
    static final byte MIN_VALUE = 0;
    static final byte ONE = 1;
    /**
     * One row per rank, best first; each name holds up to six glyph bytes and is padded with
     * zeros.
     */
    byte[][] scoreNames;
    int[] scores;
    byte[] nameBuffer;
    /**
     * Glyph under the cursor in name entry, from 0 to 42, where 41 deletes the last character and
     * 42 confirms the name.
     */
    byte charIndex;
    byte nameLength;
    byte unusedByte;
    int newScore;
    /**
     * Grid cell for charIndex, recomputed on every paint to place the highlighted glyph.
     */
    int cursorPos;
    public int lastScore = -1;
    private Sprite fontSprite = null;
    private Sprite backgroundSprite = null;
    String recordStoreName = "GoGoGoRank";

    /**
     * Records are loaded straight away, so the table is ready before init or setScore.
     */
    public HighScore()
    {
        imagePaths = new Vector();
        imagePaths.addElement("/font7.png");
        imagePaths.addElement("/bgground.png");
        scoreNames = new byte[RANK_COUNT][NAME_LENGTH];
        scores = new int[RANK_COUNT];
        nameBuffer = new byte[NAME_LENGTH];
        loadRecords();
    }

    /**
     * Takes two sprite slots from the canvas pool for the font and the background; graphics here
     * is whatever the canvas holds at that moment.
     */
    public void init(GameCanvas canvas)
    {
        this.canvas = canvas;
        graphics = canvas.graphics;
        fontSprite = canvas.nextSprite();
        backgroundSprite = canvas.nextSprite();
    }

    public void refresh()
    {
        if(canvas != null)
            canvas.resetSprites();
    }

    /**
     * In the ranking state, only the back key and the left soft key leave; every key in name entry
     * goes to handleNameEntryKey.
     */
    public void handleKey(int i)
    {
        switch(state)
        {
        case 0: 
            switch(i)
            {
            default:
                return;

            case GameCanvas.KEY_BACK:
            case GameCanvas.KEY_SOFT_LEFT:
                showRanking();
                return;
            }

        case 1: 
            handleNameEntryKey(i);
            break;
        }
    }

    // Name entry: moves the cursor over the character grid and edits the name
    private void handleNameEntryKey(int i)
    {
        switch(i)
        {
        default:
            return;

        // Moves the cursor up one grid row with wrap-around, following the cell layout in
        // drawNameEntry: 12 goes to 2, 3 wraps to 39 (bottom row, same column), 8 goes to 41, and
        // 28 (cell 32) goes to 22.
        case GameCanvas.KEY_UP:
            if(charIndex > 40)
            {
                charIndex -= 7;
                return;
            }
            if(charIndex > 35)
            {
                charIndex -= 10;
                return;
            }
            if(charIndex > 31)
            {
                charIndex = 25;
                return;
            }
            if(charIndex > 25)
            {
                charIndex -= 6;
                return;
            }
            if(charIndex > 9)
            {
                charIndex -= 10;
                return;
            }
            if(charIndex > 7)
            {
                charIndex += 33;
                return;
            }
            if(charIndex > 4)
            {
                charIndex = 40;
                return;
            } else
            {
                charIndex += 36;
                return;
            }

        // Moves the cursor down one row: 5 goes to 15, 16 goes to 25, 20 (cell 20) goes to 26
        // (cell 30), 34 goes to 41, 38 wraps to 2, and 41 or 42 wraps to 8 or 9.
        case GameCanvas.KEY_DOWN:
            if(charIndex < 16)
            {
                charIndex += 10;
                return;
            }
            if(charIndex < 20)
            {
                charIndex = 25;
                return;
            }
            if(charIndex < 26)
            {
                charIndex += 6;
                return;
            }
            if(charIndex < 31)
            {
                charIndex += 10;
                return;
            }
            if(charIndex < 34)
            {
                charIndex = 40;
                return;
            }
            if(charIndex < 36)
            {
                charIndex += 7;
                return;
            }
            if(charIndex < 41)
            {
                charIndex -= 36;
                return;
            } else
            {
                charIndex -= 33;
                return;
            }

        case GameCanvas.KEY_SOFT_RIGHT:
        case GameCanvas.KEY_SELECT:
            // 41 deletes the last character, 42 confirms the name
            if(charIndex == 41)
            {
                if(nameLength > 0)
                {
                    nameBuffer[nameLength - 1] = 0;
                    nameLength--;
                }
                return;
            }
            if(charIndex == 42)
            {
                insertScore();
                finishEntry();
                return;
            }
            // The glyph index is stored plus one so that zero can mark the end of a name; typing a
            // sixth character saves and ends entry without a confirm.
            nameBuffer[nameLength] = charIndex;
            nameBuffer[nameLength]++;
            nameLength++;
            if(nameLength == NAME_LENGTH)
            {
                insertScore();
                finishEntry();
            }
            return;

        // Right and left step through all 43 positions, wrapping between 0 and 42.
        case GameCanvas.KEY_RIGHT:
            charIndex++;
            if(charIndex > 42)
                charIndex = 0;
            return;

        case GameCanvas.KEY_LEFT:
            if(charIndex == 0)
            {
                charIndex = 42;
                return;
            } else
            {
                charIndex--;
                return;
            }

        // Leaving name entry still records the score, under whatever name has been typed so far,
        // possibly empty.
        case GameCanvas.KEY_SOFT_LEFT:
        case GameCanvas.KEY_BACK:
            insertScore();
            finishEntry();
            return;
        }
    }

    /**
     * The score must beat the lowest entry strictly: with a lowest score of 40, a score of 40
     * shows the ranking, while 41 opens name entry with an empty name.
     */
    public void setScore(int score)
    {
        newScore = score;
        if(newScore > scores[RANK_COUNT - 1] && lastScore != score)
        {
            nameLength = 0;
            counter = 0;
            state = 1;
        } else
        {
            counter = 0;
            state = 0;
        }
    }

    public void finishEntry()
    {
        counter = 0;
        state = 0;
    }

    /**
     * Resets the main menu and hands it to the loading screen, with this screen as the one being
     * left.
     */
    public void showRanking()
    {
        canvas.menu.resetMenu();
        canvas.screenManager.loadScene(this, canvas.menu);
    }

    public void onKey(int i)
    {
    }

    public void paint()
    {
        switch(state)
        {
        case 0:
            drawBackground();
            drawRanking();
            return;

        case 1:
            drawBackground();
            drawNameEntry();
            return;
        }
    }

    /**
     * Draws a 15-pixel grid of 10 columns: glyphs 0 to 25 fill cells 0 to 25, glyphs 26 to 40
     * start at cell 30, and glyphs 41 and 42 sit in cells 48 and 49.
     */
    private void drawNameEntry()
    {
        int promptY = 30;
        int gridX = 18;
        int gridY = 95;
        int nameX = 50;
        int nameY = 65;
        canvas.graphics.setColor(255, 255, 255);
        canvas.graphics.setFont(canvas.tinyFont);
        String s = "\u8BF7\u8F93\u5165\u60A8\u7684\u540D\u5B57";
        graphics.drawString(s, BaseScreen.centerX - canvas.tinyFont.stringWidth(s) / 2, promptY, 20);
        for(int n = 0; n < 26; n++)
            canvas.drawSprite(gridX + n % 10 * 15, gridY + n / 10 * 15, 7, 7, n * 7, 0, fontSprite);

        // Adding 4 moves glyphs 26 to 40 onto cells 30 to 44, so they start a fresh row.
        for(int n = 26; n < 41; n++)
            canvas.drawSprite(gridX + (n + 4) % 10 * 15, gridY + (n + 4) / 10 * 15, 7, 7, n * 7, 0, fontSprite);

        // Adding 7 puts the delete and confirm glyphs in the last two columns of row 4.
        for(int n = 41; n < 43; n++)
            canvas.drawSprite(gridX + (n + 7) % 10 * 15, gridY + (n + 7) / 10 * 15, 7, 7, n * 7, 0, fontSprite);

        cursorPos = charIndex;
        if(cursorPos >= 41)
            cursorPos += 7;
        else
        if(cursorPos >= 26)
            cursorPos += 4;
        // Source row 7 is the second strip of the font image, drawn over the grid cell under the
        // cursor.
        canvas.drawSprite(gridX + cursorPos % 10 * 15, gridY + cursorPos / 10 * 15, 7, 7, charIndex * 7, 7, fontSprite);
        for(int n = 0; n < nameLength; n++)
            canvas.drawSprite(nameX + n * 15, nameY, 7, 7, (nameBuffer[n] - 1) * 7, 0, fontSprite);

        // Source x 301 is glyph 43, one past the grid glyphs, drawn as the marker at the next free
        // name position; the remaining positions get only its one-pixel bottom line.
        canvas.drawSprite(nameX + nameLength * 15, nameY, 7, 7, 301, 0, fontSprite);
        for(int n = nameLength + 1; n < NAME_LENGTH; n++)
            canvas.drawSprite(nameX + n * 15, (nameY + 7) - 1, 7, 1, 301, 0, fontSprite);

        canvas.setSoftKeys(GameCanvas.EXIT_LABEL, GameCanvas.OK_LABEL);
    }

    /**
     * Rank numbers use glyphs 27 to 31 and digits use glyph 26 plus the digit; rows sit at y 65,
     * 90 and so on up to 165. A score of 205 draws glyph 28 at x 125, glyph 26 at 132 and glyph 31
     * at 139, and leading digits are skipped below 100 and below 10.
     */
    private void drawRanking()
    {
        String s = "\u6392 \u884C \u699C";
        canvas.graphics.setColor(255, 255, 255);
        canvas.graphics.setFont(canvas.tinyFont);
        graphics.drawString(s, BaseScreen.centerX - canvas.tinyFont.stringWidth(s) / 2, 30, 20);
        for(int j = 0; j < RANK_COUNT; j++)
        {
            canvas.drawSprite(30, 40 + (j + 1) * 25, 7, 7, (j + 27) * 7, 0, fontSprite);
            if(scores[j] > 99)
                canvas.drawSprite(125, 40 + (j + 1) * 25, 7, 7, (scores[j] / 100 + 26) * 7, 0, fontSprite);
            if(scores[j] > 9)
                canvas.drawSprite(132, 40 + (j + 1) * 25, 7, 7, (scores[j] % 100 / 10 + 26) * 7, 0, fontSprite);
            canvas.drawSprite(139, 40 + (j + 1) * 25, 7, 7, (scores[j] % 10 + 26) * 7, 0, fontSprite);
            // A name is drawn until its first zero byte or its sixth glyph.
            for(int k = 0; k < NAME_LENGTH && scoreNames[j][k] != 0; k++)
                canvas.drawSprite(RANK_NAME_X + 7 * k, 40 + (j + 1) * 25, 7, 7, (scoreNames[j][k] - 1) * 7, 0, fontSprite);

        }

        canvas.graphics.setColor(255, 255, 255);
        canvas.graphics.setFont(canvas.tinyFont);
        canvas.setSoftKeys(GameCanvas.EXIT_LABEL, GameCanvas.BLANK_LABEL);
    }

    private void drawBackground()
    {
        canvas.drawSprite(0, 0, backgroundSprite.width, backgroundSprite.height, 0, 0, backgroundSprite);
    }

    /**
     * Opening without create throws when the store is missing, which lands in the catch and writes
     * a default table. Record 1 is read because saveRecords recreates the store with exactly one
     * record; the record is 50 bytes, five rows of six name bytes followed by a 4-byte int.
     */
    public void loadRecords()
    {
        byte data[];
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(recordStoreName, false);
            if(store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                resetRecords();
                saveRecords();
                return;
            }
            data = store.getRecord(1);
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException e2) { }
            resetRecords();
            saveRecords();
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try
        {
            for(int i = 0; i < RANK_COUNT; i++)
            {
                dataStream.read(scoreNames[i], 0, NAME_LENGTH);
                scores[i] = dataStream.readInt();
            }

        }
        catch(IOException e)
        {
            resetRecords();
            saveRecords();
            return;
        }
        data = null;
        byteStream = null;
        dataStream = null;
    }

    /**
     * Clearing only the first name byte is enough, because names are read up to the first zero.
     */
    public void resetRecords()
    {
        for(int i = RANK_COUNT - 1; i >= 0; i--)
        {
            scoreNames[i][0] = 0;
            scores[i] = 0;
        }

    }

    /**
     * Serialising happens first, so a write failure returns before the store is touched. Deleting
     * and recreating the store makes the single added record get id 1, which loadRecords reads.
     */
    public void saveRecords()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try
        {
            for(int i = 0; i < RANK_COUNT; i++)
            {
                dataStream.write(scoreNames[i], 0, NAME_LENGTH);
                dataStream.writeInt(scores[i]);
            }

        }
        catch(IOException e)
        {
            return;
        }
        byte data[] = byteStream.toByteArray();
        try
        {
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch(RecordStoreException e) { }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(RecordStoreException e2) { }
            return;
        }
        data = null;
        byteStream = null;
        dataStream = null;
    }

    /**
     * Places the score before the first entry it beats strictly and shifts the lower entries down,
     * dropping the last one. For scores 90, 70, 50, 30, 10 and a new score of 60, it lands at rank
     * 2 and 10 falls off; a tie goes below the existing entry. The table is saved only when the
     * score is placed.
     */
    private void insertScore()
    {
        for(int i = 0; i < RANK_COUNT; i++)
        {
            if(newScore <= scores[i])
                continue;
            for(int j = RANK_COUNT - 1; j > i; j--)
            {
                scores[j] = scores[j - 1];
                for(int k = 0; k < NAME_LENGTH; k++)
                    scoreNames[j][k] = scoreNames[j - 1][k];

            }

            scores[i] = newScore;
            for(int n = 0; n < nameLength; n++)
                scoreNames[i][n] = nameBuffer[n];

            // Zero-fills the rest of the name, so characters left from a longer earlier name never
            // show.
            for(int n = nameLength; n < NAME_LENGTH; n++)
                scoreNames[i][n] = 0;

            saveRecords();
            break;
        }

        finishEntry();
    }
}
