/*
 * Runs the two-line dialogue scenes shown around battles. The constructor loads the sprites and
 * widgets and reads the current stage. layout() then picks a script through stageTable and
 * scriptTable and shows its first line. Each update() call advances one line when the text box
 * reports it is finished and confirm input is present, and after the last line it switches
 * screens. paint() draws the portrait of whoever speaks the current line. Because update() and
 * paint() dereference currentScript, layout() must run before either of them.
 */
import javax.microedition.lcdui.Graphics;

/* ----- Story / briefing dialogue screen ----- */
public final class StoryScreen implements Screen {

    /* ----- Screen geometry ----- */
    public int left = Game.viewX;
    /**
     * Geometry is copied once from Game when the object is created, so later changes to the Game
     * view fields are not picked up.
     */
    public int top = Game.viewY;
    public int width = Game.viewWidth;
    public int height = Game.viewHeight;

    /* ----- UI sprites & widgets ----- */
    public SpriteSet menuPack;
    /**
     * Slot order differs from load order. Slot 0 holds EV image 2, slot 1 holds image 3, slot 2
     * holds image 0 and slot 3 holds image 1, and paint() addresses these slots by index.
     */
    public SpriteSet eventPack;
    public TextLabel selectButton;
    public TextLabel backButton;
    /**
     * Holds the speaker label followed by the line text, so the prefix takes part in the box's
     * paging and layout.
     */
    public TextBox textBox;

    /* ----- Mission dialogue data ----- */
    public String[] dialogueLines = {
        "\u5728A\u53f7\u5de5\u4f5c\u533a\u6709\u8bb8\u591a\u4eba\u6c11\u53d7\u56f0\uff0c\u800c\u4e14\u90a3\u91cc\u7684\u9632\u5fa1\u63aa\u65bd\u4e0d\u662f\u5f88\u5065\u5168\uff0c\u54b1\u4eec\u73b0\u53bbA\u53f7\u5730\u533a\u89e3\u6551\u90a3\u4e9b\u53d7\u82e6\u7684\u4eba\u6c11\u5427\u3002",
        "\u597d\u7684\uff0c\u6b63\u597d\u4e5f\u53ef\u4ee5\u8bd5\u8bd5\u8fd9\u4e2a\u65b0\u578b\u5766\u514b\u7684\u5a01\u529b\u3002",
        "\u65b0\u578b\u5766\u514b\u7684\u5a01\u529b\u771f\u662f\u6050\u6016\uff0c\u8fd8\u597d\u628a\u8bbe\u8ba1\u56fe\u90fd\u70e7\u4e86\uff0c\u8981\u662f\u5e1d\u56fd\u519b\u771f\u7684\u6279\u91cf\u751f\u4ea7\u8fd9\u4e2a\u6050\u6016\u7684\u6b66\u5668\uff0c\u90a3\u4e48\u5730\u7403\u5c31\u771f\u7684\u5b8c\u4e86\u3002",
        "\u5e72\u7684\u4e0d\u9519\uff0c\u5feb\u53bb\u4f11\u606f\u5427\uff0c\u660e\u5929\u8fd8\u6709\u65b0\u7684\u4efb\u52a1\u5462\u3002",
        "\u6536\u5230\u53ef\u9760\u6d88\u606f\uff0c\u5e1d\u56fd\u519b\u53c8\u51c6\u5907\u5f00\u59cb\u7814\u7a76\u53ef\u6015\u7684\u6b66\u5668\u4e86\uff0c\u5728\u4ed6\u4eec\u6ca1\u6709\u7814\u7a76\u6210\u529f\u7684\u65f6\u5019\u54b1\u4eec\u8981\u53bb\u8d76\u5feb\u6467\u6bc1\u4ed6\u4eec\uff0c\u8fd8\u6709\u5c0f\u5fc3\u90a3\u4e9b\u6cb9\u7b52\uff0c\u90a3\u91cc\u88c5\u7684\u5168\u90e8\u662f\u539f\u6cb9\uff0c\u5e1d\u56fd\u519b\u662f\u4e0d\u4f1a\u8ba9\u54b1\u4eec\u8f7b\u6613\u7684\u62a2\u8d70\u7684\uff0c\u5c0f\u5fc3\u5b83\u4eec\u7684\u7206\u70b8\u529b\u662f\u5f88\u5f3a\u7684\u554a\u3002",
        "\u6211\u4f1a\u5c0f\u5fc3\u7684\uff0c\u4f60\u653e\u5fc3\u5427\uff0c\u4f60\u5c31\u7b49\u6211\u7684\u597d\u6d88\u606f\u5427\u3002",
        "\u5e1d\u56fd\u519b\u53c8\u653b\u9677\u4e86\u4e00\u4e2a\u57ce\u5e02\uff0c\u8d81\u4ed6\u4eec\u8fd8\u6ca1\u6709\u4f5c\u8d77\u9632\u5fa1\u653b\u52bf\u524d\u628a\u4ed6\u4eec\u8d76\u51fa\u90a3\u4e2a\u57ce\u5e02\u3002",
        "\u4fdd\u8bc1\u987a\u5229\u5b8c\u6210\u4efb\u52a1\u3002",
        "\u5e1d\u56fd\u519b\u597d\u50cf\u5728\u5317\u90e8\u96ea\u5730\u8bbe\u7acb\u4e86\u79d8\u5bc6\u57fa\u5730\uff0c\u4f60\u53bb\u4fa6\u5bdf\u4e0b\u5427\u3002",
        "\u6069\u6211\u53bb\u4fa6\u5bdf\u4e0b\u3002",
        "\u770b\u6765\u771f\u7684\u53d1\u73b0\u4e86\u5e1d\u56fd\u519b\u7684\u79d8\u5bc6\u57fa\u5730\uff0c\u53bb\u628a\u4ed6\u4eec\u6d88\u706d\u6389\u5427\u3002",
        "\u6211\u4e5f\u6b63\u6709\u6b64\u610f\u3002",
        "\u5e1d\u56fd\u519b\u60f3\u548c\u54b1\u4eec\u53bb\u8c08\u5224\uff0c\u4f46\u662f\u6211\u89c9\u5f97\u8fd9\u6b21\u4e00\u5b9a\u662f\u4e2a\u9677\u9631\uff0c\u4f60\u5148\u53bb\u770b\u770b\u8d76\u5feb\u56de\u6765\u3002",
        "\u597d\u7684\uff0c\u6211\u77e5\u9053\u4e86\uff0c\u6211\u53bb\u53bb\u5c31\u56de\u3002",
        "\u679c\u7136\u662f\u4e2a\u9677\u9631,\u6211\u628a\u57cb\u4f0f\u5728\u90a3\u91cc\u7684\u5e1d\u56fd\u519b\u961f\u6d88\u706d\u4e86\u3002",
        "\u5e72\u7684\u597d\u3002",
        "\u6211\u65b9\u519b\u961f\u653b\u5230B\u57ce\u5e02\u7684\u65f6\u5019\uff0c\u5e1d\u56fd\u519b\u6316\u4e86\u8bb8\u591a\u7684\u6218\u58d5\u6211\u4eec\u65e0\u6cd5\u524d\u8fdb\uff0c\u770b\u6765\u53ea\u6709\u8ba9\u4f60\u51fa\u9a6c\u5e2e\u6211\u519b\u626b\u6e05\u969c\u788d\u4e86\u3002",
        "\u597d\u7684\u3002",
        "\u6211\u4eec\u53d1\u73b0\u4e86\u5e1d\u56fd\u519b\u7684\u5236\u9020\u57fa\u5730\uff0c\u90a3\u91cc\u6709\u5927\u91cf\u7684\u65b0\u751f\u4ea7\u51fa\u6765\u7684\u6b66\u5668\uff0c\u5982\u679c\u6467\u6bc1\u6389\u5b83\uff0c\u5e1d\u56fd\u519b\u7684\u6218\u6597\u529b\u5c31\u4f1a\u4e0b\u964d\u5f88\u591a\u3002",
        "\u6069\uff0c\u6211\u77e5\u9053\u4e86\u3002",
        "\u8fd9\u56de\u7684\u4e3b\u6218\u573a\u662f\u5728\u96ea\u5730\u91cc\uff0c\u6211\u519b\u7684\u5766\u514b\u90fd\u4e0d\u80fd\u5728\u51b0\u4e0a\u884c\u9a76\uff0c\u4e5f\u53ea\u6709\u4f60\u7684\u5766\u514b\u624d\u80fd\u5b8c\u6210\u6b64\u6b21\u7684\u4fa6\u5bdf\u4efb\u52a1\uff0c\u6211\u76f8\u4fe1\u4f60\u4e00\u5b9a\u4f1a\u51fa\u8272\u7684\u5b8c\u6210\u4efb\u52a1\u7684\u3002",
        "\u662f\u3002",
        "\u5e1d\u56fd\u519b\u4fee\u5efa\u4e86\u5f88\u6df1\u7684\u62a4\u57ce\u6cb3\u4fdd\u62a4\u81ea\u5df1\uff0c\u54b1\u4eec\u4e00\u5b9a\u8981\u628a\u8fd9\u4e2a\u57ce\u5e02\u62ff\u4e0b\uff0c\u56e0\u4e3a\u8fd9\u4e2a\u662f\u8054\u7cfb\u524d\u65b9\u9635\u5730\u548c\u540e\u65b9\u8865\u7ed9\u7684\u552f\u4e00\u7684\u9053\u8def\u3002",
        "\u7b49\u6211\u7684\u597d\u6d88\u606f\u5427\u3002",
        "\u6211\u519b\u7684\u4e00\u4e2a\u4fa6\u5bdf\u5c0f\u961f\u5728\u8fd9\u91cc\u88ab\u654c\u4eba\u57cb\u4f0f\u4e86\uff0c\u5168\u519b\u8986\u6ca1\u4e86\uff0c\u8fd9\u4e2a\u4ec7\u6211\u4eec\u4e00\u5b9a\u8981\u62a5\uff0c\u8840\u503a\u4e00\u5b9a\u8981\u8840\u6765\u8fd8\u3002",
        "\u662f\u3002",
        "\u7ec8\u4e8e\u627e\u5230\u4e86\u5e1d\u56fd\u519b\u7684\u5927\u672c\u8425\u4e86\uff0c\u4f60\u5148\u53bb\u4fa6\u5bdf\u4e0b\uff0c\u6211\u4eec\u597d\u62df\u8ba2\u4f5c\u6218\u65b9\u6848\uff0c\u4eba\u6c11\u8131\u79bb\u82e6\u6d77\u7684\u65e5\u5b50\u4e0d\u8fdc\u4e86\u3002",
        "\u597d\u3002",
        "\u79bb\u6210\u529f\u5c31\u5dee\u4e00\u6b65\u4e86\uff0c\u5927\u5bb6\u52aa\u529b\u554a\uff0c\u76d6\u4e9a\u4f60\u4e5f\u6765\u52a9\u6211\u4eec\u4e00\u81c2\u4e4b\u529b\u5427\u3002",
        "\u662f\u3002",
        "\u654c\u4eba\u7684\u6b63\u9762\u653b\u52bf\u592a\u6050\u6016\u4e86\uff0c\u6211\u4eec\u65e0\u6cd5\u5728\u524d\u8fdb\u4e86\uff0c\u4f46\u662f\u8d8a\u5f3a\u5927\u7684\u6b66\u5668\u5c31\u8d8a\u80fd\u6d88\u8017\u8d44\u6e90\uff0c\u53ea\u8981\u628a\u4ed6\u4eec\u7684\u4ed3\u5e93\u6467\u6bc1\u6389\u90a3\u4ed6\u4eec\u4e5f\u5c31\u5b8c\u4e86\uff0c\u8fd9\u662f\u4e2a\u8270\u5de8\u7684\u4efb\u52a1\uff0c\u4f60\u4e00\u5b9a\u8981\u5b8c\u6210\u597d\u554a\u3002",
        "\u597d\u653e\u5fc3\u5427\uff0c\u6211\u4e00\u5b9a\u4f1a\u5b8c\u6210\u8fd9\u8270\u5de8\u7684\u4efb\u52a1\u7684\u3002",
        "\u5e1d\u56fd\u519b\u597d\u7316\u7357\u554a\uff0c\u76d6\u4e9a\u662f\u4f60\u51fa\u51fb\u7684\u65f6\u5019\u4e86\u3002",
        "\u662f\u3002",
        "\u76d6\u4e9a\u8fd9\u91cc\u7684\u4eba\u6c11\u9700\u8981\u4f60\u53bb\u89e3\u6551\uff0c\u4f60\u5feb\u53bb\u3002",
        "\u597d\u3002",
        "\u5e1d\u56fd\u519b\u5f00\u59cb\u5927\u626b\u8361\u4e86\uff0c\u76d6\u4e9a\u4f60\u5feb\u53bb\u963b\u6b62\u3002",
        "\u660e\u767d\u3002",
        "\u5e1d\u56fd\u519b\u5411\u6211\u519b\u53d1\u8d77\u8fdb\u653b\u4e86\uff0c\u76d6\u4e9a\u8be5\u662f\u4f60\u5927\u663e\u8eab\u624b\u7684\u65f6\u5019\u4e86\u3002",
        "\u662f\u3002",
        "\u6211\u4eec\u7684\u57ce\u5e02\u88ab\u5e1d\u56fd\u519b\u653b\u9677\u4e86\uff0c\u76d6\u4e9a\u4f60\u53bb\u628a\u5931\u5730\u4ece\u5e1d\u56fd\u519b\u90a3\u91cc\u62a2\u56de\u6765\u3002",
        "\u662f\u3002",
    };

    /* ----- Speaker labels ----- */
    public final String[] speakerNames = {"\u76d6\u4e9a\uff1a", "\u8389\u7eb1\uff1a"};

    /* ----- Scripted dialogue table: {speaker, line} pairs ----- */
    public byte[][][] scriptTable = {
        {{1, 0}, {0, 1}},
        {{0, 2}, {1, 3}},
        {{1, 4}, {0, 5}},
        {{1, 6}, {0, 7}},
        {{1, 8}, {0, 9}},
        {{1, 10}, {0, 11}},
        {{1, 12}, {0, 13}},
        {{0, 14}, {1, 15}},
        {{1, 16}, {0, 17}},
        {{1, 18}, {0, 19}},
        {{1, 20}, {0, 21}},
        {{1, 22}, {0, 23}},
        {{1, 24}, {0, 25}},
        {{1, 26}, {0, 27}},
        {{1, 28}, {0, 29}},
        {{1, 30}, {0, 31}},
        {{1, 32}, {0, 33}},
        {{1, 34}, {0, 35}},
        {{1, 36}, {0, 37}},
        {{1, 38}, {0, 39}},
        {{1, 40}, {0, 41}}
    };


    /* ----- Per-stage script indices, two per stage (-1: none) ----- */
    public byte[] stageTable = {0, 1, -1, -1, -1, -1, 2, -1, 3, -1, 4, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 6, 7, -1, -1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, 10, -1, -1, -1, 11, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, 13, -1, -1, -1, 14, -1, 15, -1};

    /* ----- Active dialogue line sequence ----- */
    public byte[][] currentScript;
    /**
     * Indexes into currentScript, not into dialogueLines. It is reset to 0 by layout() and only
     * increases in update().
     */
    public int lineIndex;


    /* ----- Story parameters ----- */
    public int stage;
    /**
     * dialogX and dialogY give the top-left of the dialogue panel, and dialogHeight gives its
     * fixed height of 42.
     */
    public int dialogX;
    public int dialogY;
    public int dialogHeight;

    /* ----- Construction ----- */
    public StoryScreen() {
        // Each openPack/closePack pair brackets the loadImage calls, so the image indices refer to
        // the pack that is currently open.
        GameUtil.openPack("/menu.pak");
        menuPack = new SpriteSet();
        menuPack.addImage(GameUtil.loadImage(13));
        menuPack.addImage(GameUtil.loadImage(14));
        menuPack.addImage(GameUtil.loadImage(20));
        GameUtil.closePack();

        GameUtil.openPack("/EV.pak");
        eventPack = new SpriteSet();
        eventPack.addImage(GameUtil.loadImage(2));
        eventPack.addImage(GameUtil.loadImage(3));
        eventPack.addImage(GameUtil.loadImage(0));
        eventPack.addImage(GameUtil.loadImage(1));
        GameUtil.closePack();

        // The select button uses menu slot 0 and is anchored bottom-left, while the back button
        // uses slot 1 and is anchored bottom-right within the view.
        selectButton = new TextLabel(TextLabel.KIND_SELECT, menuPack.images[0]);
        Game.placeWidget(selectButton, menuPack.imageWidth(0), menuPack.imageHeight(0), left, top, width, height, Graphics.BOTTOM | Graphics.LEFT);
        backButton = new TextLabel(TextLabel.KIND_BACK, menuPack.images[1]);
        Game.placeWidget(backButton, menuPack.imageWidth(1), menuPack.imageHeight(1), left, top, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        // The width is the view width minus 10. Combined with the +5 x offset in paint(), this
        // leaves a 5-pixel margin on each side.
        textBox = new TextBox(1, width - 10, 32, -1, -16777216, 0, 2);
        // Places the 42-pixel panel directly above the select button. For example, with top 0,
        // height 320 and a button 20 high, dialogY is 320 - 20 - 42 = 258.
        dialogY = top + height - selectButton.height - 0x2a;
        dialogX = left;
        dialogHeight = 0x2a;
        
        // The stage is read once here, so layout() uses the value stored in setting byte 3 at
        // construction time.
        stage = Game.getSettingByte(3);
        GameUtil.frameDelay = 100;
    }

    /* ----- Scene bootstrapping ----- */
    public final void layout() {
        // Both cases reset lineIndex and show the first line immediately. Every script in
        // scriptTable has exactly two entries, so update() advances at most once before leaving.
        switch(Game.activeScreenId) {
        case 0:
            selectButton.image = menuPack.images[0];
            selectButton.visible = true;
            backButton.visible = false;
            lineIndex = 0;
            // No script entry for this stage: pick one of the generic scripts
            currentScript = scriptTable[stage * 2 >= stageTable.length || stageTable[stage * 2] == -1 ? GameUtil.random(16, 20) : stageTable[stage * 2]];
            // The odd slot tells BattleScreen whether a follow-up script exists. Stage 0 has
            // stageTable[1] = 1, so the flag is true. Stage 3 has stageTable[7] = -1, so the flag
            // is false.
            BattleScreen.hasEpilogue = stage * 2 < stageTable.length && stageTable[stage * 2 + 1] != -1;
            textBox.setText(speakerNames[currentScript[lineIndex][0]] + dialogueLines[currentScript[lineIndex][1]], true);
            break;

        case 1:
            selectButton.image = menuPack.images[0];
            selectButton.visible = true;
            backButton.visible = false;
            lineIndex = 0;
            // Reads the odd slot just below the current stage's pair. For stage 1, stage*2 - 1 is
            // 1, which is the second slot of stage 0 and gives scriptTable[1]. No -1 check is made
            // here, unlike in case 0.
            currentScript = scriptTable[stageTable[stage * 2 - 1]];
            textBox.setText(speakerNames[currentScript[lineIndex][0]] + dialogueLines[currentScript[lineIndex][1]], true);
            break;
        }
    }

    /* ----- Scene update ----- */
    public final void update() {
        switch(Game.activeScreenId) {
        case 0:
            // Both conditions must hold. Input alone does not advance the dialogue while
            // textBox.update() returns false.
            if((Game.isHeld(327712) || Game.hasWidgetOfType(TextLabel.KIND_SELECT)) && textBox.update()) {
                // Advances while a further pair remains. With two-entry scripts, lineIndex goes 0
                // to 1, and the next confirmed finish leaves the screen.
                if(lineIndex < currentScript.length - 1) {
                    lineIndex++;
                    textBox.setText(speakerNames[currentScript[lineIndex][0]] + dialogueLines[currentScript[lineIndex][1]], true);
                } else {
                    // Returning right after the request prevents the break from running any more
                    // code in this frame once the screen change has been asked for.
                    Game.requestScreen(6);
                    return;
                }
            }
            break;

        case 1:
            // Uses the same advance rule as case 0, but the exit below queues screen 0 through
            // queueScreenNow instead of calling requestScreen(6).
            if((Game.isHeld(327712) || Game.hasWidgetOfType(TextLabel.KIND_SELECT)) && textBox.update()) {
                if(lineIndex < currentScript.length - 1) {
                    lineIndex++;
                    textBox.setText(speakerNames[currentScript[lineIndex][0]] + dialogueLines[currentScript[lineIndex][1]], true);
                } else {
                    Game.queueScreenNow(0);
                    return;
                }
            }
            break;
        }
    }

    /* ----- Scene rendering ----- */
    public final void paint(Graphics g) {
        // Clears the whole surface first, because the sprite regions below may not cover it.
        Game.fillBackground(g, -16777216);
        // Slot 2, which is EV image 0, is drawn across the full view as the backdrop before the
        // portrait and panel are layered over it.
        eventPack.drawSpriteRegion(g, 2, left, top, width, height, 0, 17);
        // The portrait follows the speaker of the current line. Speaker 0 uses slot 0 and speaker
        // 1 uses slot 1, each drawn in the area above the panel whose height is dialogY - top. Any
        // other speaker value draws no portrait.
        if(currentScript[lineIndex][0] == 0) {
            eventPack.drawSpriteRegion(g, 0, left, top, width, dialogY - top, 0, 40);
        } else if(currentScript[lineIndex][0] == 1) {
            eventPack.drawSpriteRegion(g, 1, left, top, width, dialogY - top, 0, 36);
        }
        // Slot 3 is drawn as the panel strip, from dialogY down for dialogHeight pixels.
        eventPack.drawSpriteRegion(g, 3, left, dialogY, width, dialogHeight, 0, 17);
        // Subtraction binds tighter than >>, so this centres the text vertically in the panel.
        // With dialogHeight 42 and a visible height of 32, the text starts at dialogY + 5.
        textBox.paint(g, dialogX + 5, dialogY + (dialogHeight - textBox.visibleHeight >> 1));
    }
}
