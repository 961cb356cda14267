/*
 * Extends the script engine with native functions that scripts call by name: callFunction switches
 * on the name's hash code and either runs a local helper (sorting, packet I/O, XML parsing,
 * perspective math, sprite rendering) or passes the call to the app object and then to the base
 * engine. The network calls depend on connect, which builds the static send and receive buffers
 * that sendPacket and receivePacket reuse. The download calls likewise need the static downloader
 * to be created first. Values cross the socket through writeValue and readValue, which use a
 * recursive tagged encoding. drawCustom handles custom draw commands, and two of them save and
 * restore the world matrix through an instance field.
 */
package game;

import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import common.ObjectList;

import engine.CommandQueue;
import engine.ColorTable;
import engine.GameManager;
import engine.ScriptContext;
import engine.ScriptEngine;
import engine.detail.Command;
import engine.detail.Variant;

import extend.AnimatedSprite;

import game.socket.ByteReader;
import game.socket.ByteWriter;
import game.socket.SocketConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SceneScriptBridge extends ScriptEngine {

    /**
     * Static, so one downloader is shared by every instance. The open call replaces it and the
     * close call nulls it, and the download, size and content calls expect it to exist already.
     */
    protected static AdaDownloader downloader;
    /**
     * Created by connect with 16384 bytes, and nulled by the disconnect call together with the
     * receive buffer.
     */
    private static ByteWriter sendBuffer;
    private static ByteReader receiveBuffer;
    /**
     * The gaps run in descending order and end at 1, so the last pass is a plain insertion sort
     * and leaves the list fully ordered. Any gap at or above the list size does no work, because
     * its inner loop starts at i = gap.
     */
    private static final int[] gapSequence = {1750, 701, 301, 132, 57, 23, 10, 4, 1};
    /**
     * Shared argument array for script callbacks. shellSort fills slots 0 and 1, and the render
     * helpers fill slot 0 and sometimes slot 1. The callee receives all nine slots, including
     * stale values from earlier calls.
     */
    private static Variant[] scratchValues = new Variant[9];

    static {
        // Every slot gets a Variant up front, so copyFrom and setNumber on a slot never meet null.
        for (int i = 0; i < scratchValues.length; i++) {
            scratchValues[i] = new Variant();
        }
    }

    /**
     * Sixteen floats, one 4x4 matrix. One drawCustom command fills it and another loads it back,
     * so its contents persist between frames until the next save.
     */
    private float[] savedWorldMatrix = new float[16];

    public SceneScriptBridge(GameManager gameManager) {
        super(gameManager);
    }

    /**
     * Returns null when there is no result. Otherwise it returns the inherited returnValue, which
     * is refilled on every call, so a caller that keeps a result must copy it before the next
     * call.
     */
    @Override
    public Variant callFunction(ScriptContext ctx, String name, final Variant[] args) {
        // script functions are dispatched by the hash code of their name
        switch (name.hashCode()) {
            case -1180753587:
                // Sorts the list in place and uses the named script function as its comparator.
                shellSort(args[0].getArray(), args[1].getString());
                return null;

            case -1691162398:
                AdaResource.useUpdate(args[0].isBooleanTrue());
                return null;
            case -1142564935:
                AdaResource.deleteFile(args[0].getString());
                return null;
            case 1466945481:
                returnValue.setBoolean(unzipUpdate(args[0].isBooleanTrue()));
                return returnValue;
            case -1491103286:
                ((ScreenshotStage) platform).notifier.enqueue(args[0].getString());
                return null;
            case 1539951093:
                // Integer division converts free bytes to whole megabytes and rounds down, so
                // 5,500,000 bytes gives 5.
                returnValue.setNumber((int) (AdaResource.getFreeSpace() / (1024 * 1024)));
                return returnValue;
            case -95169277:
                // This is the same String.hashCode that this switch dispatches on, so a script can
                // compute the keys used here.
                returnValue.setNumber(args[0].getString().hashCode());
                return returnValue;
            case -894746414:
                // The int cast truncates the root, so 10 gives 3.
                returnValue.setNumber((int) Math.sqrt(args[0].getNumber()));
                return returnValue;
            case 56092226:
                returnValue.setBoolean(isByteLengthInRange(args[0].getString(), args[1].getNumber(), args[2].getNumber()));
                return returnValue;
            case 1771043431:
                // Rewrites "/:" followed by two digits as a literal "$I" followed by those digits,
                // so "a/:07" becomes "a$I07".
                returnValue.setString(args[0].getString().replaceAll("/:(\\d\\d)", "\\$I$1"));
                return returnValue;
            case 1977273988:
                ((ScreenshotStage) platform).clearScreenshot();
                return null;
            case 1218259636:
                ((ScreenshotStage) platform).requestScreenshot(args[0].isBooleanTrue());
                return null;
            case -1706595569:
                ((ScreenshotStage) platform).app.showWebView(args[0].getString(), args[1].getString());
                return null;
            case -816175512:
                ((ScreenshotStage) platform).app.hideWebView();
                return null;
            case -1004558794:
                ((ScreenshotStage) platform).app.showVideoView(args[0].getString(), args[1].isBooleanTrue());
                return null;
            case -9374001:
                ((ScreenshotStage) platform).app.hideVideoView();
                return null;
            case 1941500487:
                ((ScreenshotStage) platform).app.showInputView(
                        args[0].getString().replaceAll("\\$N|\\$n", "\n"), args[1].getString(), args[2].getNumber(), args[3].getNumber());
                return null;
            case -1358282018:
                ((ScreenshotStage) platform).app.hideInputView();
                return null;
            case -1393179633:
                String viewData = ((ScreenshotStage) platform).app.getViewData();
                if (viewData == null) {
                    returnValue.setNull();
                } else {
                    // The '$' to '#' step must run before newlines become "$N"; in the other order
                    // the inserted markers would turn into "#N". For example, "a$b" + newline +
                    // "c" becomes "a#b$Nc".
                    viewData = viewData.replaceAll("\\$", "#");
                    viewData = viewData.replaceAll("\n", "\\$N");
                    returnValue.setString(viewData);
                }
                 return returnValue;
            case 1218259635:
                ((ScreenshotStage) platform).requestScreenshot(false);
                return null;
            case -1921341406:
                platform.setRunning(false);
                return null;
            case 1704062009:
                // With the socket null, later sendPacket calls report true and receivePacket
                // returns null until connect runs again.
                if (((ScreenshotStage) platform).socket != null) {
                    ((ScreenshotStage) platform).socket.close();
                }
                ((ScreenshotStage) platform).socket = null;
                sendBuffer = null;
                receiveBuffer = null;
                return null;

            case 849995957: {
                // The scene script name is stored before the reload. Input is released and the
                // command queue is reset before the reload flags are set and the scene is
                // switched.
                ColorTable.setString("sceneScript", args[0].getString());
                platform.releaseInput();
                CommandQueue.reset();
                platform.setReloadResources(true);
                platform.setReloadScripts(true);
                platform.switchScene("Scene", true);
                return null;
            }
            case 553317626: {
                platform.releaseInput();
                CommandQueue.reset();
                platform.setReloadResources(true);
                platform.setReloadScripts(true);
                platform.loadConfig();
                return null;
            }
            case -693133939: {
                // The runner's three current sizes are captured before the reset and are passed to
                // startScript, so the restarted script keeps them.
                int[] bufSize = runner.getSizes();
                platform.releaseInput();
                CommandQueue.reset();
                platform.setReloadResources(true);
                platform.setReloadScripts(true);
                startScript(args[0].getString(), bufSize[0], bufSize[1], bufSize[2]);
                return null;
            }

            /*******************/
            //  network        //
            /*******************/
            case -933553187:
                connect(args);
                return null;
            case -1232834733:
                return sendPacket(args);
            case 1450650531:
                return receivePacket();

            /**********************/
            //  HTTP download     //
            /**********************/
            case -1193393981:
                // Any earlier downloader is closed before it is replaced, so only one exists at a
                // time.
                if (downloader != null) {
                    downloader.close();
                }
                downloader = new AdaDownloader(args[0].getString());
                return null;
            case 765387710:
                if (downloader != null) {
                    downloader.close();
                    downloader = null;
                }
                return null;
            case 2039140923:
                downloader.download(args[0].getNumber(), args[1].getNumber());
                return null;
            case 378410111:
                returnValue.setNumber(downloader.getReceiveSize());
                return returnValue;
            case -1454060139:
                returnValue.setNumber(downloader.getContentSize());
                return returnValue;
            case 340840121:
                try {
                    // The bytes are decoded with the platform default charset. Any failure while
                    // reading or decoding gives a null string.
                    returnValue.setString(new String(downloader.getContent()));
                } catch (Exception ex) {
                    returnValue.setString(null);
                }
                return returnValue;
            case 1085105271:
                // Parses the downloaded bytes with the same XML-to-list conversion used for
                // resource files.
                returnValue.copyFrom(parseXmlStream(
                        new ByteArrayInputStream(downloader.getContent())));
                return returnValue;
            case 1891483885:
                // Saves the downloaded bytes under the name that unzipUpdate later extracts and
                // deletes. This call always reports true.
                AdaResource.setFileContent("update.zip", downloader.getContent(), false);
                returnValue.setBoolean(true);
                return returnValue;
            case 1233583026:
                returnValue.copyFrom(parseXmlStream(
                        AdaResource.getResourceContent(args[0].getString())));
                return returnValue;

            /*******************/
            //  matrix manip   //
            /*******************/
            case 1509846180:
                // The last two arguments are passed dereferenced, so perspectiveAdjust writes the
                // converted coordinates straight back into the script's variables.
                perspectiveAdjust(args[0].getNumber(),
                        args[1].getNumber(), args[2].getNumber(), args[3].deref(), args[4].deref());
                return null;
            case -1679791917:
                returnValue.setNumber((int) focalLength(args[0].getNumber()));
                return returnValue;
            case 950747534: {
                returnValue.setBoolean(segmentsIntersect(args[0].getNumber(), args[1].getNumber(),
                        args[2].getNumber(), args[3].getNumber(), args[4].getNumber(), args[5].getNumber(),
                        args[6].getNumber(), args[7].getNumber()));
                return returnValue;
            }
            case 1578018207:
                renderSprites(args[0].getString(), args[1], args[2].getNumber(), args[3].getNumber());
                return null;
            case 2052562612:
                renderAreaEvents(ctx, args[0], args[1].getNumber(), args[2].getNumber(),
                        args[3].getNumber(), args[4].getNumber(), args[5].getNumber());
                return null;

            case 1688160214:
                // Unlike the other view-data call, this returns the text as is, without the '$'
                // and newline escaping.
                String str = ((ScreenshotStage) platform).app.getViewData();
                if (str == null) {
                    returnValue.setNull();
                } else {
                    returnValue.setString(str);
                }
                return returnValue;

            /*****************/
            /* date list    */
            /*****************/
            case 822346293:
                returnValue.setArray(toDateList(args[0].getNumber()));
                return returnValue;

            // Only the fourth of the five frame-sound entries is set; the rest stay null.
            case -185436285:
                // let the engine create the sprite, then attach its sound list
                returnValue.copyFrom(super.callFunction(ctx, name, args));
                ((AnimatedSprite) returnValue.getObject()).setFrameSounds(new String[]{null, null, null, "0089.wav", null});
                return returnValue;

            default:
                // The app's invokeFunction fills returnValue and returns true when it handles the
                // name. Only unhandled names reach the base engine.
                if(!((ScreenshotStage)platform).app.invokeFunction(name,args,returnValue)) {
                    return super.callFunction(ctx, name, args);
                }
                return returnValue;
        }
    }

    // game server: connect (host, port, time-out, ping interval)
    void connect(final Variant[] args) {
        ((ScreenshotStage) platform).socket = new SocketConnection(args[0].getString(),
                args[1].getNumber(), args[2].getNumber(), args[3].getNumber());
        // The receive buffer is twice the size of the send buffer. Reconnecting replaces both
        // buffers, so nothing from an earlier connection carries over.
        sendBuffer = new ByteWriter(16384);
        receiveBuffer = new ByteReader(2 * 16384);
    }

    // send a packet (id, type, value); false when it could not be sent
    Variant sendPacket(final Variant[] args) {
        SocketConnection socket = ((ScreenshotStage) platform).socket;
        if (socket != null) {
            // The sequence and command header are set before the body is encoded into the same
            // buffer.
            sendBuffer.setSequence(args[0].getNumber());
            sendBuffer.setCommand(args[1].getNumber());
            returnValue.setBoolean(sendValue(args[2], sendBuffer));
            // A failed send can only turn the result to false, so either an encoding failure or a
            // send failure yields false.
            if (!socket.send(sendBuffer)) {
                returnValue.setBoolean(false);
            }
        } else {
            returnValue.setBoolean(true);
        }
        return returnValue;
    }

    // the next packet as a value: null when none (or a stale id), "" on time-out
    Variant receivePacket() {
        SocketConnection socket = ((ScreenshotStage) platform).socket;
        if (socket == null) {
            return null;
        }
        socket.readPacket(receiveBuffer);
        if(receiveBuffer.getCommand() == 0) {
            return null;
        } else if(receiveBuffer.getSequence() > 0
		    && receiveBuffer.getSequence() <= ColorTable.getInt("lastReceCode")) {
		    System.out.println("invalid message rece="+receiveBuffer.getSequence()
				       +",last="+ColorTable.getInt("lastReceCode"));
		    return null;
		} else {
		    if (receiveBuffer.getSequence() >= 1) {
			ColorTable.setInt("lastReceCode",receiveBuffer.getSequence());
		    }
            if (receiveBuffer.getCommand() > 0) {
                // The list starts with the command and the number 2. When the body is a list,
                // readValue appends its elements after them, so a body [x, y] yields [command, 2,
                // x, y].
                ObjectList packetFields = new ObjectList();
                packetFields.add(new Variant(receiveBuffer.getCommand()));
                packetFields.add(new Variant(2));
                Variant receivedValue = new Variant(packetFields);
                if (receiveValue(receivedValue, receiveBuffer)) {
                    returnValue.copyFrom(receivedValue);
                } else {
                    // Marking the command -1 sends a decoding failure to the same empty-string
                    // result as a negative command from the socket.
                    receiveBuffer.setCommand(-1);
                }
            }
            if (receiveBuffer.getCommand() < 0) {
                returnValue.setString("");
            }
        }
        return returnValue;
    }

    /**
     * Takes seconds since the epoch and returns year, month, day, hour, minute and second in the
     * default time zone, with the month shifted to 1 to 12. The long cast matters because seconds
     * * 1000 in int arithmetic overflows after about 24 days.
     */
    private ObjectList toDateList(int seconds){
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(((long) seconds) * 1000);
        calendar.setTime(date);
        ObjectList dateList = new ObjectList();
        dateList.add(new Variant(calendar.get(Calendar.YEAR)));
        dateList.add(new Variant(calendar.get(Calendar.MONTH) + 1));
        dateList.add(new Variant(calendar.get(Calendar.DATE)));
        dateList.add(new Variant(calendar.get(Calendar.HOUR_OF_DAY)));
        dateList.add(new Variant(calendar.get(Calendar.MINUTE)));
        dateList.add(new Variant(calendar.get(Calendar.SECOND)));
        return dateList;
    }
    
    @Override
    public void drawCustom(AdaEGL11 eglAdapter, Command command) {
        // commands are dispatched by the hash code of their name
        switch (command.target.hashCode()) {
            case -275134006:
                ((ScreenshotStage) platform).drawScreenshot(eglAdapter);
                break;
            case 614775479:
                float[] worldMatrix = eglAdapter.getWorldMatrix();
                // Copying the 16 values keeps the saved state separate from the array the adapter
                // returns.
                System.arraycopy(worldMatrix, 0, savedWorldMatrix, 0, 16);
                break;
            case -1714532231:
                // The command's arg1 is halved to set the perspective angle. The matrix is then
                // reset and scaled by the platform's screen scale factors.
                eglAdapter.setPerspectiveAngle(command.arg1 / 2f);
                eglAdapter.loadIdentity();
                eglAdapter.scale(platform.getScaleX(), platform.getScaleY(), 1);
                break;
            case 400158403:
                // Loads whatever was last saved; before any save, that is a matrix of zeros.
                eglAdapter.setWorldMatrix(savedWorldMatrix);
                break;
            case 2139419452:
                // Element 14 of a column-major OpenGL 4x4 matrix is the z translation, so this
                // sets the camera distance to -arg1.
                eglAdapter.getCameraMatrix()[14] = -command.arg1;
                eglAdapter.loadIdentity();
                break;
            default:
                super.drawCustom(eglAdapter, command);
        }
    }

    /**
     * Only a list (type 5) or an empty value (type 0) may be the top-level body. Any other type
     * throws, and the catch turns that into false.
     */
    private boolean sendValue(Variant value, ByteWriter byteWriter) {
        try {
            if (value.getType() == 5) {
                writeValue(value, byteWriter);
            } else if (value.getType() == 0) {
                // an empty value is sent as an empty list
                byteWriter.writeByte(5);
                byteWriter.writeShort(0);
            } else {
                throw new RuntimeException();
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Any exception gives false. The value may already be partly filled, because readValue adds
     * list elements before decoding them.
     */
    private boolean receiveValue(Variant value, ByteReader reader) {
        try {
            readValue(value, reader);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // type tags: 0 none, 1 boolean, 2 int, 3 string, 5 list
    private static void writeValue(Variant value, ByteWriter byteWriter) throws IOException {
        int valueType = value.getType();
        switch (valueType) {
            case 2:
                byteWriter.writeByte(2);
                byteWriter.writeInt(value.getNumber());
                break;
            case 1:
                byteWriter.writeByte(1);
                byteWriter.writeBoolean(value.isBooleanTrue());
                break;
            case 3:
                byteWriter.writeByte(3);
                byteWriter.writeString(value.getString());
                break;
            case 5:
                byteWriter.writeByte(5);
                ObjectList array = value.getArray();
                byteWriter.writeShort(array.size());
                for (int i = 0; i < array.size(); i++) {
                    writeValue((Variant) array.get(i), byteWriter);
                }
                break;
            default:
                byteWriter.writeByte(0);
                break;
        }
    }

    /**
     * Mirrors writeValue. A list body is appended to the list the value already holds rather than
     * replacing it. An unknown tag sets null and reads no payload.
     */
    private void readValue(Variant value, ByteReader reader) throws IOException {
        byte valueType = reader.readByte();
        switch (valueType) {
            case 2:
                value.setNumber(reader.readInt());
                break;
            case 1:
                value.setBoolean(reader.readBoolean());
                break;
            case 3:
                value.setString(reader.readString());
                break;
            case 5:
                ObjectList array = value.getArray();
                // A negative count read from the short makes the loop run zero times.
                short arraySize = reader.readShort();
                for (int i = 0; i < arraySize; i++) {
                    Variant element = new Variant();
                    // Each element is added before it is decoded, so on failure the list keeps the
                    // partly read element.
                    array.add(element);
                    readValue(element, reader);
                }
                break;
            default:
                value.setNull();
                break;
        }
    }

    /**
     * The finally block deletes the archive whether extraction succeeds or fails, so a failed
     * update must be downloaded again. The flag is passed straight through to unzipFile.
     */
    private boolean unzipUpdate(boolean nohash) {
        try {
            AdaResource.unzipFile("update.zip", "update", nohash);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
        } finally {
            AdaResource.deleteFile("update.zip");
        }
        return true;
    }

    /**
     * Counts each char below 255 as one byte and every other char, including 255 itself, as two.
     * Both bounds are inclusive: "ab" followed by one CJK char counts as 4, so it passes for the
     * range 1 to 4.
     */
    private boolean isByteLengthInRange(String s, int minBytes, int maxBytes) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < 255) {
                len++;
            } else {
                len += 2;
            }
        }
        if (len >= minBytes && len <= maxBytes) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * y is converted first, and the x formula uses that converted y, so swapping the two lines
     * changes x. Both results are truncated to int and written back into the given Variants.
     */
    private void perspectiveAdjust(int angle, int offsetY, int targetDepth,
            Variant pointX, Variant pointY) {
        float focalLength = focalLength(angle);
        float x = pointX.getNumber(), y = pointY.getNumber();
        float sin = (float) Math.sin(Math.toRadians(targetDepth));
        float tan = (float) Math.tan(Math.toRadians(targetDepth));
        y = offsetY * y / (focalLength * sin + y * sin * tan);
        x = (offsetY * x - x * y * sin * tan) / focalLength;
        pointX.setNumber((int) x);
        pointY.setNumber((int) y);
    }

    /**
     * Half the screen height divided by the tangent of half the angle. With ScreenH 480 and an
     * angle of 90, this gives 240 / tan 45 = 240.
     */
    private float focalLength(float angle) {
        float focal = ColorTable.getInt("ScreenH") / 2f;
        focal /= (float) Math.tan(Math.toRadians(angle / 2f));
        return focal;
    }

    /**
     * For each element, fn is called with the earlier element list[j] in slot 0 and the element
     * being placed in slot 1. A true result shifts list[j] one gap to the right, so true means
     * list[j] belongs after that element.
     */
    private void shellSort(ObjectList list, String fn) {
        for (int gapIndex = 0; gapIndex < gapSequence.length; gapIndex++) {
            int gap = gapSequence[gapIndex];
            for (int i = gap; i < list.size(); ++i) {
                Variant item = (Variant) list.get(i);
                scratchValues[1].copyFrom(item);
                int j;
                for (j = i - gap; j >= 0; j -= gap) {
                    scratchValues[0].copyFrom((Variant) list.get(j));
                    if (invokeFunction(fn, scratchValues).isBooleanTrue()) {
                        list.set(j + gap, list.get(j));
                    } else {
                        break;
                    }
                }
                // The saved element goes into the slot just past the last element that was
                // shifted. If nothing shifted, that is its own slot.
                list.set(j + gap, item);
            }
        }
    }

    /**
     * Each sprite is a list whose first two entries are x and y. Its transform is pushed,
     * translated to that point, tilted about the x axis by -targetDepth, and scaled below 90
     * degrees. fn is called with the sprite in slot 0, and the transform is popped.
     */
    private void renderSprites(String fn, Variant sprites, int targetDepth, int focalLength) {
        ObjectList sprArray = sprites.getArray();
        for (int i = 0; i < sprArray.size(); i++) {
            Variant spr = (Variant) sprArray.get(i);
            ObjectList obj = spr.getArray();
            int x = ((Variant) obj.get(0)).getNumber();
            int y = ((Variant) obj.get(1)).getNumber();
            CommandQueue.pushTransform();
            CommandQueue.translate(x, y, 0);
            CommandQueue.rotate(-targetDepth, 1, 0, 0);
            if (targetDepth < 90) {
                /*
                 make the distant sprites smaller
                 */
                int scale = (100 - (y / 25)) * focalLength / 100;
                CommandQueue.scale(scale, scale, 100);
            }
            scratchValues[0].copyFrom(spr);
            invokeFunction(fn, scratchValues);
            CommandQueue.popTransform();
        }
    }

    /**
     * Entries 0 and 3 plus offsetX give x, entry 1 gives y, and entry 4 holds the AnimatedSprite.
     * Positions are placed relative to the screen center, shifted down by offsetY. The script
     * function "areaEvent_2" receives the sprite in slot 0 and the sprite's update result in slot
     * 1.
     */
    private void renderAreaEvents(ScriptContext ctx, Variant sprites,
            int targetDepth, int targetSlope, int focalLength, int offsetX, int offsetY) {
        float sin = (float) Math.sin(Math.toRadians(targetSlope));
        float cos = (float) Math.cos(Math.toRadians(targetSlope));
        int centerX = ColorTable.getInt("ScreenW") / 2;
        int centerY = ColorTable.getInt("ScreenH") / 2 + offsetY;
        // The focal value comes from targetDepth through focalLength(); the int parameter named
        // focalLength is used only in the scale's denominator.
        float focal = focalLength(targetDepth);
        ObjectList sprArray = sprites.getArray();
        for (int i = 0; i < sprArray.size(); i++) {
            Variant spr = (Variant) sprArray.get(i);
            ObjectList obj = spr.getArray();
            int x = ((Variant) obj.get(0)).getNumber();
            x += ((Variant) obj.get(3)).getNumber();
            x += offsetX;
            int y = ((Variant) obj.get(1)).getNumber();
            AnimatedSprite sprite = (AnimatedSprite) ((Variant) obj.get(4)).getObject();
            CommandQueue.pushTransform();
            CommandQueue.translate(centerX, centerY, 0);
            // With ScreenH 480 and targetDepth 90, focal is 240. With a focalLength argument of
            // 240 and y of 0, the scale is 1, which is passed on as 100.
            float scale = focal / (focalLength - y * sin);
            CommandQueue.translate((int) (x * scale), (int) (y * cos * scale), 0);
            scale *= 100;
            CommandQueue.scale((int) scale, (int) scale, 100);
            scratchValues[0].copyFrom(spr);
            scratchValues[1].setNumber(sprite.update(ctx));
            sprite.register();
            invokeFunction("areaEvent_2", scratchValues);
            CommandQueue.popTransform();
        }
    }

    /**
     * Any failure while parsing or converting is printed and yields null. A successful parse
     * returns only the second entry of the root's pair, which is the root's content without its
     * name.
     */
    private Variant parseXmlStream(InputStream inStream) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are not needed for the parsed data
            try {
                // Each feature is requested separately, and a parser that rejects one skips the
                // remaining ones in that block.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ex) {
                // not supported by this parser
            }
            Document doc = factory.newDocumentBuilder().parse(inStream);
            // The first child node of the document is treated as the root.
            Node root = doc.getChildNodes().item(0);
            Variant value = nodeToValue(root);
            ObjectList array = value.getArray();
            array = ((Variant) array.get(1)).getArray();
            return new Variant(array);
        } catch (Exception ex) {
            System.err.println("Don't parse XML stream");
        }
        return null;
    }

    /**
     * Builds [name, content]. The content is a list of the child elements' values when there are
     * several children or the only child is an element, and non-element children are skipped. A
     * single text child becomes a string, or a list if it contains '|'. A node with no children
     * yields just [name]. For example, <a>x|y</a> gives ["a", ["x", "y"]].
     */
    private Variant nodeToValue(Node node) {
        Variant value;
        ObjectList array = new ObjectList();
        array.add(new Variant(node.getNodeName()));
        NodeList children = node.getChildNodes();
        if (children.getLength() > 1 || children.item(0) instanceof Element) {
            ObjectList childValues = new ObjectList();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    value = nodeToValue(child);
                    childValues.add(value);
                }
            }
            value = new Variant(childValues);
            array.add(value);
        } else if (children.getLength() == 1) {
            String text = children.item(0).getNodeValue();
            String[] parts = text.split("\\|");
            if (parts.length > 1) {
                ObjectList partValues = new ObjectList();
                for (int i = 0; i < parts.length; i++) {
                    value = new Variant(parts[i]);
                    partValues.add(value);
                }
                value = new Variant(partValues);
                array.add(value);
            } else {
                value = new Variant(parts[0]);
                array.add(value);
            }
        }
        return new Variant(array);
    }

    /**
     * Returns an indication of whether segments s1(p0, p1) and s2(p2, p3)
     * intersect, end points included.
     *
     * @return a boolean indicating whether the two segments intersect.
     */
    private boolean segmentsIntersect(int p0_x, int p0_y, int p1_x, int p1_y,
            int p2_x, int p2_y, int p3_x, int p3_y) {
        int s10_x = p1_x - p0_x;
        int s23_y = p2_y - p3_y;
        int s23_x = p2_x - p3_x;
        int s10_y = p1_y - p0_y;
        double denom = s10_x * s23_y - s23_x * s10_y;
        if (denom == 0) {
            // Parallel or collinear
            return false;
        }
        int d02_x = p2_x - p0_x;
        int d02_y = p2_y - p0_y;
        double s = (s23_y * d02_x - s23_x * d02_y) / denom;
        double t = (s10_x * d02_y - d02_x * s10_y) / denom;
        return s >= 0 && s <= 1 && t >= 0 && t <= 1;
    }
}
