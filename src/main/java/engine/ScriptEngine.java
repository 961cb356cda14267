/*
 * Serves as the bridge between a running script and the engine: callFunction matches each function
 * name by its String hash code and forwards the arguments to static subsystems for drawing, sound,
 * input, animation, storage and containers, writing any result into one reused Variant. The same
 * instance holds a single ScriptContext in runner; startScript, cancelScript, stopIfRunning and
 * resumeScript control its life, and invokeFunction calls back into it. drawCustom handles
 * commands queued by the custom-draw cases, drawing them later through the graphics adapter.
 * Results come back either as that shared Variant or as null for functions that give no value.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.EventSink;
import common.LinkedDeque;
import common.ObjectList;
import common.ObjectRegistry;
import engine.detail.Command;
import engine.detail.Variant;
import extend.AnimatedSprite;
import extend.AnimationInstance;
import extend.DataStore;
import extend.LayerHandle;
import extend.PrimitiveDrawer;
import extend.ScriptObject;

public class ScriptEngine
{
    /**
     * The one script context this engine drives; null until startScript runs, and replaced, not
     * reused, by each later startScript.
     */
    protected ScriptContext runner;
    /**
     * Shared result slot: every value-returning case of callFunction writes here and returns this
     * same instance, so a caller must read or copy it before the next call overwrites it.
     */
    protected Variant returnValue = new Variant();
    /**
     * Source of screen size, properties, input switches, the paint context and exit; set once in
     * the constructor.
     */
    protected GameManager platform;

    public ScriptEngine(GameManager game)
    {
        this.platform = game;
    }

    /**
     * Returns the field of width mask at bit pos, shifted down to bit 0. Example: val 171 (0xAB),
     * pos 4, mask 15 gives (0xAB & 0xF0) >> 4 = 10. The shift is arithmetic, so a field that
     * reaches bit 31 comes back sign-extended.
     */
    private int extractBits(int val, int pos, int mask)
    {
        return (val & (mask << pos)) >> pos;
    }

    /**
     * Clears the mask-wide field at pos and ORs bits into it. Example: val 0xAB, pos 4, mask 0xF,
     * bits 3 gives 0x0B | 0x30 = 0x3B (59). bits is not masked first, so a value wider than mask
     * spills into higher bits: bits 0x1F gives 0x1FB.
     */
    private int insertBits(int val, int pos, int mask, int bits)
    {
        return (val & (~(mask << pos))) | (bits << pos);
    }

    // Dispatches a script function call by the hash code of its name.
    public Variant callFunction(ScriptContext ctx,
                                String name,
                                Variant[] params)
    {
        // Each case either returns null for a function with no result or leaves its value in
        // returnValue and breaks to the shared return at the end; an unknown hash throws
        // EngineException with code 2. Arguments are read by fixed position with no count check,
        // so a missing argument surfaces as an array index error.
        switch (name.hashCode()) {
        case -2110871157:
            CommandQueue.setQueueEnabled(params[0].getNumber(), params[1].isBooleanTrue());
            return null;
        case -2061096091:
            // params[1] is the start and params[2] the length, not the end index: "engine" with 1
            // and 3 gives "ngi".
            returnValue.setString(params[0].getString().substring(
                                      params[1].getNumber(),
                                      params[1].getNumber() + params[2].getNumber()));
            break;
        case -2055969699:
            returnValue.setObject(new AnimationInstance(params[0].getString(),
                                                        params[1].getNumber(),
                                                        params[2].getNumber()));
            break;
        case -2055444833:
            CommandQueue.defineMask();
            return null;
        case -2055247305:
            ObjectRegistry.free(params[0].getNumber());
            return null;
        case -2055247304:
            ObjectRegistry.reserve(params[0].getNumber(), params[1].getNumber());
            return null;
        case -2001811379:
            {
                // String.split treats the separator as a regular expression and drops trailing
                // empty parts, so "a,b,," split on "," gives two elements.
                String[] parts = params[0].getString().split(params[1].getString());
                // Capacity is one more than the part count; only parts.length elements are added.
                ObjectList list = new ObjectList(parts.length + 1);
                for (int i = 0; i < parts.length; i++) {
                    list.add(new Variant(parts[i]));
                }
                returnValue.setArray(list);
                break;
            }
        case -1966667477:
            returnValue.setNumber(ObjectRegistry.getSize(params[0].getNumber()));
            break;
        case -1966667476:
            returnValue.setNumber(ObjectRegistry.getTotal(params[0].getNumber(), params[1].getNumber()));
            break;
        case -1934672952:
            {
                AnimatedSprite sprite = (AnimatedSprite)params[0].getObject();
                // The sprite is updated with the calling context first and registered only after
                // its result is stored.
                returnValue.setNumber(sprite.update(ctx));
                sprite.register();
                break;
            }
        case -1934672950:
            {
                AnimatedSprite sprite = (AnimatedSprite)params[0].getObject();
                // Same as the case above, but the sprite is moved to params[1], params[2] before
                // the update so the update sees the new position.
                sprite.setPosition(params[1].getNumber(), params[2].getNumber());
                returnValue.setNumber(sprite.update(ctx));
                sprite.register();
                break;
            }
        case -1905666138:
            SoundManager.play(params[0].getString(), true);
            return null;
        case -1905666137:
            SoundManager.play(params[0].getString(), params[1].isBooleanTrue());
            return null;
        case -1840651903:
            CommandQueue.translate(params[0].getNumber(), params[1].getNumber(), 0);
            return null;
        case -1840651902:
            CommandQueue.translate(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
            return null;
        case -1819965287:
            // Key state is reported only while ctx is idle. Otherwise the result is null or
            // false.
            if (ctx.isIdle()) {
                setResult(KeyInput.names[KeyInput.lastKey()]);
            } else {
                returnValue.setNull();
            }
            return returnValue;
        case -1819965286:
            // Same idle gate as the case above: a busy context reads every key as not pressed.
            if (ctx.isIdle()) {
                returnValue.setBoolean(KeyInput.isPressed(KeyInput.find(params[0].getString())));
            } else {
                returnValue.setBoolean(false);
            }
            return returnValue;
        case -1819965284:
            // Same lookup with two extra numeric arguments passed through to KeyInput.isPressed; a
            // busy context again gives false.
            if (ctx.isIdle()) {
                returnValue.setBoolean(
                    KeyInput.isPressed(
                        KeyInput.find(params[0].getString()),
                        params[1].getNumber(),
                        params[2].getNumber()));
            } else {
                returnValue.setBoolean(false);
            }
            return returnValue;
        case -1759097887:
            CommandQueue.drawLine(params[0].getNumber(),
                                  params[1].getNumber(),
                                  params[2].getNumber(),
                                  params[3].getNumber());
            return null;
        case -1715672257:
            // A string argument creates the object by name, anything else by number
            if (params[0].getType() == 3) {
                returnValue.setObject(new ScriptObject(params[0].getString()));
            } else {
                returnValue.setObject(new ScriptObject(params[0].getNumber()));
            }
            return returnValue;
        case -1700757821:
            ((AnimationInstance)params[0].getObject()).reset();
            return null;
        case -1700757819:
            ((AnimationInstance)params[0].getObject()).bind(params[1].getString(), params[2].getString());
            return null;
        case -1700757817:
            ((AnimationInstance)params[0].getObject()).bindFrame(params[1].getString(),
                                                                 params[2].getNumber(),
                                                                 params[3].getString(),
                                                                 params[4].getNumber());
            return null;
        case -1538362817:
            CommandQueue.startMask();
            return null;
        case -1393276954:
            // A fresh LinkedDeque is returned as an object; the deque cases below all cast
            // params[0] back to it.
            returnValue.setObject(new LinkedDeque());
            break;
        case -1320569657:
            DataStore.removeValue(params[0].getString());
            return null;
        case -1315400471:
            // Asks the resource adapter, unlike the case at 681844558, which goes through
            // isResourceExist and the platform.
            returnValue.setBoolean(AdaResource.resourceIsExist(params[0].getString()));
            break;
        case -1233137423:
            returnValue.setNumber(platform.getScreenWidth());
            break;
        case -1233136462:
            returnValue.setNumber(platform.getScreenHeight());
            break;
        case -1233135501:
            returnValue.setNumber(platform.getScreenDepth());
            break;
        case -1223786435:
            {
                // A property missing from the platform comes back as script null rather than an
                // empty string.
                String value = resolvePath(params[0].getString());
                if (null != value) {
                    returnValue.setString(value);
                } else {
                    returnValue.setNull();
                }
                return returnValue;
            }
        case -1220648455:
            // One boolean drives both keys and pointer.
            platform.setKeysEnabled(params[0].isBooleanTrue());
            platform.setPointerEnabled(params[0].isBooleanTrue());
            return null;
        case -1163155950:
            // Teardown order: the frame count is bumped, then the command queue, animation cache,
            // layers, sound, context memory pool and math state are cleared, so that the System.gc
            // request that follows can reclaim what they held; the config is reloaded last, after
            // that cleanup.
            GameManager.incrementFrameCount();
            CommandQueue.reset();
            Animation.clearCache();
            LayerDrawer.clear();
            SoundManager.release();
            ScriptContext.clearMemoryPool();
            MathLib.reset();
            System.gc();
            platform.loadConfig();
            return null;
        case -1149837685:
            CommandQueue.clearScreen(params[0].getNumber());
            return null;
        case -1135134035:
            // params[2] is handed over as the Variant itself rather than read as a number or
            // string.
            returnValue.setObject(
                new PrimitiveDrawer(params[0].getString(),
                                    params[1].getNumber(),
                                    params[2],
                                    params[3].getNumber(),
                                    params[4].getNumber(),
                                    params[5].getNumber()));
            break;
        case -1135134034:
            // Like the case above, with an AnimationInstance inserted as the second argument, so
            // every later argument shifts by one position.
            returnValue.setObject(
                new PrimitiveDrawer(params[0].getString(),
                                    (AnimationInstance)params[1].getObject(),
                                    params[2].getNumber(),
                                    params[3],
                                    params[4].getNumber(),
                                    params[5].getNumber(),
                                    params[6].getNumber()));
            break;
        case -1134532119:
            ((LinkedDeque)params[0].getObject()).addLast(new Variant(params[1]));
            returnValue.copyFrom(params[1]);
            break;
        case -1071332756:
            // The removed element is copied into returnValue, so the script receives the shared
            // slot and never the Variant that was stored in the deque.
            returnValue.copyFrom((Variant)((LinkedDeque)params[0].getObject()).removeLast());
            break;
        case -1045834073:
            {
                int key = KeyInput.find(params[0].getString());
                boolean pressed = params[1].isBooleanTrue();
                // The named key and the action key it maps to receive the same state, so a script
                // press also acts as the mapped action.
                KeyInput.setKey(key, pressed);
                KeyInput.setKey(KeyInput.getActionKey(key), pressed);
                return null;
            }
        case -1042738811:
            // Same call as the case at 123695623, but with the fixed arguments 0, 0, -1, -1
            // instead of script values.
            CommandQueue.clipRect(0, 0, -1, -1);
            return null;
        case -903520643:
            ((AnimationInstance)params[0].getObject()).setAction(params[1].getNumber());
            return null;
        case -901910669:
            // Element count as a number.
            returnValue.setNumber(((LinkedDeque)params[0].getObject()).size());
            break;
        case -897212307:
            // The animation loaded by name has drawFrame called with -1 and null; nothing is
            // returned.
            Animation.load(params[0].getString()).drawFrame(-1, null);
            return null;
        case -863633313:
            // Reports whether persisting succeeded; the case at 1442756237 makes the same call and
            // discards the result.
            returnValue.setBoolean(DataStore.persist());
            break;
        case -857510773:
            returnValue.setString(ScriptObject.keyAt((ScriptObject)params[0].getObject(), params[1].getNumber()));
            break;
        case -816500179:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                // Reads the instance's current action field directly.
                returnValue.setNumber(instance.action);
                break;
            }
        case -807672899:
            // params[2] is the start index for the search; a missing substring gives -1, as
            // String.indexOf does.
            returnValue.setNumber(params[0].getString().indexOf(params[1].getString(), params[2].getNumber()));
            break;
        case -804281613:
            returnValue.setNumber(ObjectRegistry.getFreeMemory());
            break;
        case -764115704:
            ((AnimatedSprite)params[0].getObject()).setHidden(!params[1].isBooleanTrue());
            return null;
        case -518063318:
            // Unlike the case at -136516173, the index slot is fixed at -1, params[2] and
            // params[1] fill the next two slots in swapped order, and the flag is false; -53911334
            // is the same with the flag true.
            returnValue.setObject(new LayerHandle(
                                    params[0].getString(),
                                    -1,
                                    params[2].getNumber(),
                                    params[1].getNumber(),
                                    false));
            break;
        case -498610017:
            // The position is reported only while ctx is idle and no sprite is current;
            // otherwise 0 is returned. The case at 359159638 returns it unconditionally.
            if (ctx.isIdle() && (false == AnimatedSprite.anyCurrent())) {
                returnValue.setNumber(PointerInput.getAction());
            } else {
                returnValue.setNumber(0);
            }
            return returnValue;
        case -455417496:
            // A null source string gives null instead of calling replaceAll, which treats
            // params[1] as a regular expression and params[2] as a replacement that may refer to
            // groups.
            if (null == params[0].getString()) {
                returnValue.setNull();
            } else {
                returnValue.setString(params[0].getString().replaceAll(params[1].getString(), params[2].getString()));
            }
            return returnValue;
        case -381918848:
            CommandQueue.fillRect(params[0].getNumber(),
                                  params[1].getNumber(),
                                  params[2].getNumber(),
                                  params[3].getNumber());
            return null;
        case -371755117:
            CommandQueue.setFillGray(params[0].getNumber());
            return null;
        case -371755115:
            CommandQueue.setFillColor(params[0].getNumber(),
                                      params[1].getNumber(),
                                      params[2].getNumber());
            return null;
        case -299064051:
            CommandQueue.drawRect(params[0].getNumber(),
                                  params[1].getNumber(),
                                  params[2].getNumber(),
                                  params[3].getNumber());
            return null;
        case -295214299:
            // The queue is reset before the named script function runs synchronously through
            // invokeFunction, and the paint is forced only after it returns. With no live runner,
            // invokeFunction throws.
            CommandQueue.reset();
            {
                invokeFunction(params[0].getString(), null);
                platform.context.forcePaint();
                return null;
            }
        case -277064392:
            CommandQueue.stopMask();
            return null;
        case -243992126:
            // Entry count of the ScriptObject as a number.
            returnValue.setNumber(ScriptObject.size((ScriptObject)params[0].getObject()));
            break;
        case -216355528:
            // The bound is passed through to MathLib.random unchanged.
            returnValue.setNumber(MathLib.random(params[0].getNumber()));
            break;
        case -210896415:
            platform.exit();
            return null;
        case -185436286:
            // Two constructors: this one takes a name and two numbers, the next takes four
            // numbers.
            returnValue.setObject(new AnimatedSprite(params[0].getString(),
                                                     params[1].getNumber(),
                                                     params[2].getNumber()));
            break;
        case -185436285:
            returnValue.setObject(new AnimatedSprite(params[0].getNumber(),
                                                     params[1].getNumber(),
                                                     params[2].getNumber(),
                                                     params[3].getNumber()));
            break;
        case -136516173:
            // Index slot takes params[1], then params[2], then a fixed 0, with the flag false.
            returnValue.setObject(new LayerHandle(
                                    params[0].getString(),
                                    params[1].getNumber(),
                                    params[2].getNumber(),
                                    0,
                                    false));
            break;
        case -128116137:
            CommandQueue.setBlend(params[0].isBooleanTrue());
            return null;
        case -73412601:
            // params[0] must hold a PrimitiveDrawer made by one of the -1135134035 cases.
            CommandQueue.drawPrimitive((PrimitiveDrawer)params[0].getObject(),
                                       params[1].getNumber(),
                                       params[2].getNumber(),
                                       params[3].getNumber(),
                                       params[4].getNumber());
            return null;
        case -61787979:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                // Animation.sink and Animation.objectPool are shared statics: both are cleared,
                // filled with this instance's events for its current action and frame, and the
                // pool list itself is returned. A later call that clears the pool, such as
                // 856725942, 908576697 or 2058609991, overwrites an array a script still holds.
                EventSink sink = Animation.sink;
                ObjectList list = Animation.objectPool;
                sink.clear();
                list.clear();
                instance.getAnimation().collectFilteredEvents(sink, instance.action, instance.frame, params[1].isBooleanTrue());
                ObjectRegistry.copyTo(sink, list);
                returnValue.setArray(list);
                break;
            }
        case -53911334:
            returnValue.setObject(new LayerHandle(
                                    params[0].getString(),
                                    -1,
                                    params[2].getNumber(),
                                    params[1].getNumber(),
                                    true));
            break;
        // Trailing texture arguments that were not given are zeroed before drawing
        case -44017977:
            // Entering at a later case zeroes only the slots after it: entering at -44017973
            // zeroes params[5] to params[8] and keeps params[1] to params[4]. Every entry point
            // writes up to params[8], so params needs nine slots even when fewer arguments are
            // given.
            params[1].setNumber(0);
        case -44017976:
            params[2].setNumber(0);
        case -44017975:
            params[3].setNumber(0);
        case -44017974:
            params[4].setNumber(0);
        case -44017973:
            params[5].setNumber(0);
        case -44017972:
            params[6].setNumber(0);
        case -44017971:
            params[7].setNumber(0);
        case -44017970:
            params[8].setNumber(0);
        case -44017969:
            // Passes this engine along with the command name and the eight resolved arguments;
            // drawCustom receives the queued command later.
            CommandQueue.drawCustom(this, params[0].getString(),
                ObjectRegistry.resolve(params[1]), ObjectRegistry.resolve(params[2]),
                ObjectRegistry.resolve(params[3]), ObjectRegistry.resolve(params[4]),
                ObjectRegistry.resolve(params[5]), ObjectRegistry.resolve(params[6]),
                ObjectRegistry.resolve(params[7]), ObjectRegistry.resolve(params[8]));
            return null;
        case -40305075:
            // One-argument form fills the last three arguments with 0, 0, 1; the four-argument
            // form passes all values from the script.
            CommandQueue.rotate(params[0].getNumber(), 0, 0, 1);
            return null;
        case -40305072:
            CommandQueue.rotate(params[0].getNumber(),
                params[1].getNumber(),
                params[2].getNumber(),
                params[3].getNumber());
            return null;
        case -7622872:
            // The ScriptObject cases from here to appendPair come in pairs: the lower hash passes
            // one Variant, the next hash passes a key and a value.
            ScriptObject.assign((ScriptObject)params[0].getObject(), params[1]);
            return null;
        case -7622871:
            ScriptObject.assignPair((ScriptObject)params[0].getObject(), params[1], params[2]);
            return null;
        case -4686056:
            ScriptObject.update((ScriptObject)params[0].getObject(), params[1]);
            return null;
        case -4686055:
            ScriptObject.updatePair((ScriptObject)params[0].getObject(), params[1], params[2]);
            return null;
        case -2838769:
            ((AnimationInstance)params[0].getObject()).setFrame(params[1].getNumber());
            return null;
        case 3973515:
            ScriptObject.insert((ScriptObject)params[0].getObject(), params[1]);
            return null;
        case 3973516:
            ScriptObject.insertPair((ScriptObject)params[0].getObject(), params[1], params[2]);
            return null;
        case 9045673:
            ScriptObject.remove((ScriptObject)params[0].getObject(), params[1]);
            return null;
        case 9505031:
            ScriptObject.append((ScriptObject)params[0].getObject(), params[1]);
            return null;
        case 9505032:
            ScriptObject.appendPair((ScriptObject)params[0].getObject(), params[1], params[2]);
            return null;
        case 70773923:
            // Same call as the case at 451705916; both pop the transform pushed by 2036994156 or
            // 451705918.
            CommandQueue.popTransform();
            return null;
        case 98246025:
            {
                LinkedDeque deque = (LinkedDeque)params[0].getObject();
                // The element at index params[1] is copied into returnValue, as peek and remove do.
                returnValue.copyFrom((Variant)deque.get(params[1].getNumber()));
            }
            break;
        case 123695623:
            CommandQueue.clipRect(params[0].getNumber(),
                                  params[1].getNumber(),
                                  params[2].getNumber(),
                                  params[3].getNumber());
            return null;
        case 142479327:
            // params[1] is stored as a Variant; getValue at 357096402 copies it back into
            // returnValue.
            DataStore.putValue(params[0].getString(), params[1]);
            return null;
        case 153060575:
            returnValue.setBoolean(DataStore.selectData(params[0].getString()));
            break;
        case 187837996:
            // Reads without removing; removeFirst at 346469694 and removeLast at -1071332756
            // remove as they read.
            returnValue.copyFrom((Variant)((LinkedDeque)params[0].getObject()).getLast());
            break;
        case 207089077:
            returnValue.setNumber(ObjectRegistry.getTotalMemory());
            break;
        case 212506438:
            CommandQueue.setTextStyle(params[0].getNumber(),
                                  params[1].getNumber(),
                                  params[2].getNumber(),
                                  params[3].getNumber());
            return null;
        case 275521197:
            // The two-argument form reports a move; the three-argument form adds a boolean flag
            // and goes to pointerEvent.
            PointerInput.pointerMoved(params[0].getNumber(), params[1].getNumber());
            return null;
        case 275521198:
            PointerInput.pointerEvent(params[0].getNumber(), params[1].getNumber(), params[2].isBooleanTrue());
            return null;
        case 346469694:
            returnValue.copyFrom((Variant)((LinkedDeque)params[0].getObject()).removeFirst());
            break;
        case 357096402:
            returnValue.copyFrom(DataStore.getValue(params[0].getString()));
            break;
        case 359159638:
            // Unlike the case at -498610017, this always reads the pointer action, even while the
            // context is busy.
            returnValue.setNumber(PointerInput.getAction());
            break;
        case 412644619:
            CommandQueue.setOpacity(params[0].getNumber());
            return null;
        case 451705916:
            CommandQueue.popTransform();
            return null;
        case 451705918:
            // Pushes first so the translate applies only until the matching pop.
            CommandQueue.pushTransform();
            CommandQueue.translate(params[0].getNumber(), params[1].getNumber(), 0);
            return null;
        case 460214739:
            AdaEGL11.registerProgram(params[0].getString());
            return null;
        case 477813502:
            System.gc();
            return null;
        case 484543176:
            // Reports whether loading succeeded.
            returnValue.setBoolean(DataStore.load());
            break;
        case 517353725:
            // The result is copied out of the Variant that MathLib returns, so returnValue does
            // not share it.
            returnValue.copyFrom(MathLib.createRange(params[0].getNumber(),
                                                     params[1].getNumber(),
                                                     params[2].isBooleanTrue()));
            break;
        case 517353726:
            returnValue.copyFrom(MathLib.createRangeFrom(params[0].getNumber(),
                                                         params[1].getNumber(),
                                                         params[2].getArray().toArray(),
                                                         params[3].isBooleanTrue()));
            break;
        case 570608372:
            CommandQueue.setProgram(params[0].getString());
            return null;
        case 586118078:
            returnValue.copyFrom((Variant)((LinkedDeque)params[0].getObject()).getFirst());
            break;
        case 681844558:
            // Goes through the platform request, unlike -1315400471, which asks the resource
            // adapter.
            returnValue.setBoolean(isResourceExist(params[0].getString()));
            break;
        case 704152902:
            returnValue.setNumber(PointerInput.getX());
            break;
        case 704153863:
            returnValue.setNumber(PointerInput.getY());
            break;
        case 779566484:
            ((AnimatedSprite)params[0].getObject()).bind(params[1].getString(), params[2].getString());
            return null;
        case 834866620:
            {
                // Four sound names from params[1] to params[4] and a trailing null make a
                // five-slot array.
                String[] values = {params[1].getString(), params[2].getString(),
                                   params[3].getString(), params[4].getString(), null};
                ((AnimatedSprite)params[0].getObject()).setFrameSounds(values);
                return null;
            }
        case 856725942:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                EventSink sink = Animation.sink;
                ObjectList list = Animation.objectPool;
                sink.clear();
                list.clear();
                // Same shared sink and pool as the case at -61787979, but collects all events
                // instead of the filtered ones, so no boolean argument is read.
                instance.getAnimation().collectEvents(sink, instance.action, instance.frame);
                ObjectRegistry.copyTo(sink, list);
                returnValue.setArray(list);
                break;
            }
        case 856777407:
            ((LinkedDeque)params[0].getObject()).clear();
            return null;
        case 867433675:
            DeviceControl.trigger(params[0].getNumber(), params[1].getNumber());
            return null;
        case 908576697:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                // Only the pool is cleared here; the tint for the current action is copied into it
                // and the shared list is returned.
                ObjectList list = Animation.objectPool;
                list.clear();
                ObjectRegistry.copyTo(instance.getAnimation().getTint(instance.action), list);
                returnValue.setArray(list);
                break;
            }
        case 927922184:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                // Reads the instance's current frame field directly.
                returnValue.setNumber(instance.frame);
                break;
            }
        case 968341738:
            CommandQueue.drawText(
                params[0].getString(),
                params[1].getNumber(),
                params[2].getNumber(),
                params[3].getNumber());
            return null;
        case 968341739:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                // The layer and its style come from the handle; the string and three numbers come
                // from the script. 1581860387 is the same with a number in place of the string.
                CommandQueue.drawLayerText(entry.getLayer(),
                                           params[1].getString(),
                                           entry.style,
                                           params[2].getNumber(),
                                           params[3].getNumber(),
                                           params[4].getNumber());
                return null;
            }
        case 1052606391:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                // The first three drawList cases take action, layer and frame from the instance
                // and return its state; 1052606393 replaces no fields but adds two numbers before
                // flip, and 1052606394 also replaces flip with params[3].
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame, obj.flip, obj.palette);
                returnValue.setObject(obj.getState());
                break;
            }
        case 1052606393:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame,
                                      params[1].getNumber(), params[2].getNumber(), obj.flip, obj.palette);
                returnValue.setObject(obj.getState());
                break;
            }
        case 1052606394:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame,
                                      params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), obj.palette);
                returnValue.setObject(obj.getState());
                break;
            }
        case 1053982825:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                // Draws the handle's stored index; 1053982826 draws an index from the script
                // instead.
                CommandQueue.drawLayer(entry.getLayer(),
                                       entry.index);
                return null;
            }
        case 1053982826:
            CommandQueue.drawLayer(((LayerHandle)params[0].getObject()).getLayer(),
                                   params[1].getNumber());
            return null;
        case 1053982827:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                // Stored index and mode with a script-given position; 1053982828 takes the index
                // from the script too, and 1053982829 also replaces the mode.
                CommandQueue.drawLayer(entry.getLayer(),
                                       entry.index,
                                       params[1].getNumber(),
                                       params[2].getNumber(),
                                       entry.mode);
                return null;
            }
        case 1053982828:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                CommandQueue.drawLayer(entry.getLayer(),
                                       params[1].getNumber(),
                                       params[2].getNumber(),
                                       params[3].getNumber(),
                                       entry.mode);
                return null;
            }
        case 1053982829:
            CommandQueue.drawLayer(((LayerHandle)params[0].getObject()).getLayer(),
                                   params[1].getNumber(),
                                   params[2].getNumber(),
                                   params[3].getNumber(),
                                   params[4].getNumber());
            return null;
        case 1097650307:
            ((LinkedDeque)params[0].getObject()).addFirst(new Variant(params[1]));
            returnValue.copyFrom(params[1]);
            break;
        case 1158881376:
            TextRenderer.create(
                params[0].getNumber(),
                params[1].getNumber(),
                params[2].getNumber(),
                params[3].getNumber());
            return null;
        case 1176175184:
            SoundManager.playOnChannel(params[0].getNumber(), params[1].getString(), params[2].isBooleanTrue());
            return null;
        case 1218276405:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                // Width of the handle's stored index; the next case measures an index the script
                // gives.
                returnValue.setNumber(entry.getLayer().getWidth(entry.index));
                break;
            }
        case 1218276406:
            returnValue.setNumber(((LayerHandle)params[0].getObject()).getLayer().getWidth(
                                      params[1].getNumber()));
            break;
        case 1218290820:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                // Height of the handle's stored index; the next case measures an index the script
                // gives.
                returnValue.setNumber(entry.getLayer().getHeight(entry.index));
                break;
            }
        case 1218290821:
            returnValue.setNumber(((LayerHandle)params[0].getObject()).getLayer().getHeight(
                                      params[1].getNumber()));
            break;
        case 1231986258:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                // The 1231986258 group draws like the 1052606391 group but returns null instead of
                // the instance state.
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame, obj.flip, obj.palette);
                return null;
            }
        case 1231986260:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame,
                                      params[1].getNumber(), params[2].getNumber(), obj.flip, obj.palette);
                return null;
            }
        case 1231986261:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                CommandQueue.drawList(obj.getAnimation(), obj.action, obj.layer, obj.frame,
                                      params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), obj.palette);
                return null;
            }
        case 1231986263:
            {
                AnimationInstance obj = (AnimationInstance)params[0].getObject();
                // The only drawList form that replaces the instance's action and frame with
                // params[1] and params[2]; layer and palette still come from the instance.
                CommandQueue.drawList(obj.getAnimation(), params[1].getNumber(), obj.layer, params[2].getNumber(),
                                      params[3].getNumber(), params[4].getNumber(), params[5].getNumber(), obj.palette);
                return null;
            }
        case 1343431209:
            {
                PrimitiveDrawer drawer = (PrimitiveDrawer)params[0].getObject();
                returnValue.setNumber(drawer.getLength());
                break;
            }
        case 1388460608:
            // Worked example through insertBits: arguments 171, 4, 15, 3 give 59.
            returnValue.setNumber(insertBits(
                                      params[0].getNumber(),
                                      params[1].getNumber(),
                                      params[2].getNumber(),
                                      params[3].getNumber()));
            break;
        case 1433735848:
            // Only the first setting comes from the script; -1 is passed for the other three, and
            // the text width is measured after that configuration is applied.
            TextRenderer.getInstance().configure(
                params[0].getNumber(), -1, -1, -1);
            returnValue.setNumber(TextRenderer.getInstance().measureText(params[1].getString()));
            break;
        case 1442756237:
            // Persists without reporting success; -863633313 returns the result.
            DataStore.persist();
            return null;
        case 1562633074:
            SoundManager.stop(params[0].getNumber());
            return null;
        case 1581860386:
            CommandQueue.drawNumber(params[0].getNumber(),
                                    params[1].getNumber(),
                                    params[2].getNumber(),
                                    params[3].getNumber());
            return null;
        case 1581860387:
            {
                LayerHandle entry = (LayerHandle)params[0].getObject();
                CommandQueue.drawLayerText(entry.getLayer(),
                                           params[1].getNumber(),
                                           entry.style,
                                           params[2].getNumber(),
                                           params[3].getNumber(),
                                           params[4].getNumber());
                return null;
            }
        case 1601973143:
            SoundManager.pauseAll();
            return null;
        case 1647024290:
            {
                AnimationInstance instance = (AnimationInstance)params[0].getObject();
                // Steps the instance by params[1] and returns the cursor it reaches.
                instance.step(params[1].getNumber());
                returnValue.setNumber(instance.cursor);
                break;
            }
        case 1675413508:
            LayerDrawer.unload(params[0].getString());
            return null;
        case 1681701536:
            SoundManager.pause(params[0].getNumber());
            return null;
        case 1714749573:
            SoundManager.resumeAll();
            return null;
        case 1761278759:
            CommandQueue.drawCircle(params[0].getNumber(),
                                        params[1].getNumber(),
                                        params[2].getNumber());
            return null;
        case 1878694584:
            SoundManager.playMusic(params[0].getString(), false);
            return null;
        case 1878694585:
            SoundManager.playMusic(params[0].getString(), params[1].isBooleanTrue());
            return null;
        case 1910893181:
            // Two-argument scale fills the third factor with 100.
            CommandQueue.scale(params[0].getNumber(), params[1].getNumber(), 100);
            return null;
        case 1910893182:
            CommandQueue.scale(params[0].getNumber(), params[1].getNumber(), params[2].getNumber());
            return null;
        case 1931033070:
            // Clears both keyboard and pointer state in one call.
            KeyInput.reset();
            PointerInput.reset();
            return null;
        case 1945563347:
            ((AnimatedSprite)params[0].getObject()).reset();
            return null;
        case 1948522691:
            returnValue.setString(SoundManager.getCurrent());
            break;
        case 1949573067:
            // Worked example through extractBits: arguments 171, 4, 15 give 10.
            returnValue.setNumber(extractBits(
                                      params[0].getNumber(),
                                      params[1].getNumber(),
                                      params[2].getNumber()));
            break;
        case 1969938920:
            CommandQueue.fillCircle(params[0].getNumber(),
                                     params[1].getNumber(),
                                     params[2].getNumber());
            return null;
        case 2036994156:
            CommandQueue.pushTransform();
            return null;
        case 2058609991:
            {
                ObjectList list = Animation.objectPool;
                list.clear();
                // Sprite bounds are copied into the shared pool list, which is returned, with the
                // same overwrite rule as the other pool cases.
                ObjectRegistry.copyTo(((AnimatedSprite)params[0].getObject()).getBounds(), list);
                returnValue.setArray(list);
                break;
            }
        case 2065786574:
            CommandQueue.setQueue(params[0].getNumber());
            return null;
        case 2108175911:
            ((AnimatedSprite)params[0].getObject()).setPosition(params[1].getNumber(), params[2].getNumber());
            return null;
        default:
            // Unknown names fail with code 2; drawCustom uses code 3 for unknown draw targets.
            throw new EngineException(2, "Invalid function :" + name);
        }
        return returnValue;
    }

    public final Variant invokeFunction(String func, Variant[] args)
    {
        // Returns whatever the live runner returns for func; with no runner, or a runner that is
        // no longer alive, throw null raises a NullPointerException.
        if (null != this.runner) {
            if (this.runner.isAlive()) {
                return this.runner.call(func, args);
            } else {
                throw null;
            }
        } else {
            throw null;
        }
    }

    public final String resolvePath(String localPath)
    {
        // Property lookup on the platform; callFunction turns a null result into script null.
        return platform.getProperty(localPath);
    }

    public final void stopIfRunning()
    {
        if (null != this.runner) {
            // Pauses only a runner that is not already suspended; resumeScript undoes this.
            if (!this.runner.isSuspended()) {
                this.runner.pause();
            }
        }
    }

    public void drawCustom(AdaEGL11 gfx, Command cmd)
    {
        // The command name (cmd.target) is matched by hash code as in callFunction. cmd.arg1 is
        // resolved through ObjectRegistry and must hold a LayerHandle.
        switch (cmd.target.hashCode()) {
        case -1128444550:
            {
                LayerHandle entry = (LayerHandle)ObjectRegistry.resolve(cmd.arg1).getObject();
                LayerDrawer.draw(gfx, entry.getLayer(),
                    cmd.arg2,
                    cmd.arg3,
                    cmd.arg4,
                    cmd.arg5,
                    cmd.arg6);
            }
            return;
        case -987316338:
            {
                LayerHandle entry = (LayerHandle)ObjectRegistry.resolve(cmd.arg1).getObject();
                LayerDrawer.draw(gfx, entry.getLayer(),
                    cmd.arg2,
                    cmd.arg3,
                    cmd.arg4,
                    cmd.arg5);
            }
            return;
        default:
            throw new EngineException(3, "Don't find customDraw: " + cmd.target);
        }
    }

    public final void startScript(String path, int calls, int values, int stack)
    {
        //Check previous process status
        ScriptContext ctx;
        // A live previous runner is destroyed before the new one is made; a dead one is simply
        // replaced.
        if ((null != this.runner) && this.runner.isAlive()) {
            this.runner.destroy();
        }
        ctx = ScriptContext.create(this, calls, values, stack, false);
        // runner points at the new context before load runs, so any engine method reached during
        // loading sees it rather than the old one.
        this.runner = ctx;
        ctx.load(path);
    }

    public final void resumeScript()
    {
        if (null != this.runner) {
            // Resumes only a suspended runner; a running one is left alone.
            if (this.runner.isSuspended()) {
                this.runner.resume();
            }
        }
    }

    public final boolean isResourceExist(String path)
    {
        // Resource check through the platform, used by callFunction case 681844558.
        return platform.platformRequest(path);
    }

    public final void cancelScript()
    {
        if (null != runner) {
            // Destroys only a live runner and leaves the field set, so a later startScript or
            // invokeFunction still finds it but sees it as not alive.
            if (runner.isAlive()) {
                runner.destroy();
            }
        }
    }

    //Set the return value, or null when no value is given
    public final void setResult(String value)
    {
        // Used by the key-name case so that a key with no name reaches the script as null.
        if (value != null) {
            returnValue.setString(value);
        } else {
            returnValue.setNull();
        }
    }
}
