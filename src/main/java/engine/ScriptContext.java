package engine;

import common.ChainedHashMap;
import common.LinkedDeque;
import common.ObjectList;
import engine.detail.MemberTable;
import engine.detail.ResourceCache;
import engine.detail.ScriptDefinition;
import engine.detail.Variant;
import java.util.Enumeration;

/**
 * Virtual machine context for script execution.
 * Each context owns its call frames, locals and operand stack; all live
 * contexts are run through the scheduler, sorted by priority.
 */
public final class ScriptContext
{
	private static final int InitialFrames = 16;
    private static final int InitialValues = 32;
    private static final int InitialStack = 64;
    private static final int DefaultPriority = 50;
	private ScriptEngine host; // Host of the script (if available)
	private String scriptName; // Loaded script name
	// State variables
	private Variant returnSlot = new Variant(); // Variable used to pass the return
	private ObjectList log = new ObjectList(); // Running call log
	private ObjectList waitlist = new ObjectList(); // Contexts to destroy when the current call returns
	private int priority; // Current script execution priority
	private boolean started; // Started flag
	private boolean alive; // Active flag
	private boolean suspended; // Suspended execution flag
	private int sleepTicks; // Ticks to wait for execution
	private int memoryEstimate; // Estimated residence in memory
	// Common stacks/maps
	private CallFrame[] frames; // Call stack frames
	private Variant[] locals; // Local variables
	private Variant[] operands; // Operand stack
    private int stackTop; // Current stack top
    private int frameDepth; // Call depth
    private int localBase; // Current base stack offset reference
    private int pc; // Current program counter
    // Context functions to share
    private ChainedHashMap functions;
    private ChainedHashMap scope;
    // Instruction set (for the currently running function)
    private String[] stringConsts;
    private int[] intConstants;
    private short[] code;
    private ScriptFunction currentFunction;
    // Function and context sharing
    private ObjectList runQueue; // Queue of contexts requesting exclusive execution
    private ObjectList children; // Child context collection
    private ScriptContext parent; // Parent running context 
    // Context static properties
	private static int pendingPriority; // Pending priority for next context
    private static int initFrames = 0;
    private static int initValues = 0;
    private static int initStack = 0;
	private static ResourceCache memoryPool = new ResourceCache(1024 * 1024, 1024 * 1024 * 2); // Cache of loaded script definitions
    private static ScriptContext runningContext; // Running context
    private static int memoryUsed; // Memory consumed by the last scheduler pass
    private static int stepCount; // Executed instructions in the last pass
    private static int passCount; // Scheduler passes in the current second
    private static long passSecond; // Start of the current second (ms)
    private static int fps; // Scheduler passes in the last whole second
	public static ChainedHashMap globals = new ChainedHashMap(128); // Global variables
	private static ObjectList symbols = new ObjectList(); // Registered member tables
	private static ObjectList allContexts = new ObjectList(); // Scheduled contexts, sorted by priority
	private static ObjectList waitingContexts = new ObjectList(); // Pending list to enqueue
	private static ScriptContext rootContext; // Context used for synchronous calls
	private static Variant result = new Variant(); // Single result variant instance
	private static Variant scratch = new Variant(); // Spare variant instance
	private static Variant[] rootArgs = new Variant[9]; // Argument stack for root context
	private static Variant[] args = new Variant[9]; // Argument stack for non root context
	private static StringBuffer buffer = new StringBuffer(); // Single shared string buffer
	private static LinkedDeque deferred = new LinkedDeque(); // Contexts deferred while spawning
	private static int priorityThreshold; // Priority of the context being scheduled
	
	/* Class activation */
	static
	{
		// Ensure the init task
		CommandPool.init(memoryPool);
		rootContext = new ScriptContext(null, InitialFrames, InitialValues, 128);
		// Initialize argument slots
		for (int i = 0; i < args.length; i++)
		{
			rootArgs[i] = new Variant();
			args[i] = new Variant();
		}
		priorityThreshold = DefaultPriority;
	}
	
	/**
	 * Initializes a new context, attaching it to the parent's shared data.
	 * @param parentContext Parent context
	 */
	private ScriptContext(ScriptContext parentContext)
	{
		// Set initial working data
		this.functions = parentContext.functions;
		this.scope = parentContext.scope;
		this.children = new ObjectList();
		this.runQueue = parentContext.runQueue;
		// Initialize buffers
		if (initFrames >= 1 && initValues >= 1 && initStack >= 1)
		{
			initBuffers(parentContext.host, initFrames, initValues, initStack);
			initFrames = initValues = initStack = 0;
		}
		else
		{
			initBuffers(parentContext.host, InitialFrames, InitialValues, InitialStack);
		}
		// Link to the parent context
		this.parent = parentContext;
		this.scriptName = parentContext.scriptName;
	}
	
	/**
	 * Initializes a context with its own function and scope tables.
	 */
	private ScriptContext(ScriptEngine host, int calls, int values, int stack)
	{
		// Initialize common contents
		this.functions = new ChainedHashMap(256);
		this.scope = new ChainedHashMap(128);
		this.children = new ObjectList();
		this.runQueue = new ObjectList();
		// Initialize contents
		initBuffers(host, calls, values, stack);
	}
	
	/**
	 * Spawns a parallel context running the function named by the first argument.
	 * @param context Execution context
	 * @param callName Script function name
	 * @param args Array of arguments
	 * @param underRoot Attach the new context to the root context instead of the caller
	 * @return Spawned context
	 */
	private ScriptContext spawnContext(ScriptContext context, String callName, Variant[] args, boolean underRoot)
	{
		// Terminate the request if invalid context
		if (this == rootContext) throw new RuntimeException("Don't start thread");
		// Create a local script trio
		ScriptContext parentContext = underRoot ? getRoot() : context;
		ScriptContext childContext = new ScriptContext(parentContext);
		// args[0] holds the target name, so the target takes one argument fewer than the spawn
		// call.
		int argCount = functionArgCount(callName) - 1;
		// Compose the call function and shift the arguments
		buffer.append(args[0].getString()).append('_').append(argCount);
		callName = buffer.toString();
		// The buffer is static and shared, so it is emptied right after use.
		buffer.setLength(0);
		for (int i = 0; i < argCount; i++)
		{
			args[i].copyFrom(args[i + 1]);
		}
		// Add the spawned trio to the context's parent to propagate suspends
		parentContext.children.add(childContext);
		// Initialize the function call
		childContext.startScript(callName, args);
		// Store execution priority mark
		if (pendingPriority <= 0)
		{
			childContext.priority = priority;
		}
		else
		{
			childContext.priority = pendingPriority;
			pendingPriority = 0;
		}
		// Check if the priority is below the executed context
		if (childContext.priority < priorityThreshold)
		{
			// Check if the caller is already in the queue
			if (waitingContexts.indexOf(context) < 0)
			{
				// Add the context to the tail and execute it if needed
				waitingContexts.add(childContext);
				// Execute immediately (for proper priority sorts) to ensure initializations
				int deferredStart = deferred.size();
				resumeContext(childContext);
				while (deferred.size() > deferredStart)
				{
					// Add the context to the spawned queue
					ScriptContext deferredContext = (ScriptContext) deferred.removeAt(deferredStart);
					waitingContexts.add(deferredContext);
					resumeContext(deferredContext);
				}
			}
			else
			{
				// Add or push context according to priority
				if (childContext.priority < context.priority)
				{
					// Add the low priority context to the tail and pick it
					waitingContexts.add(childContext);
					resumeContext(childContext);
				}
				else
				{
					// Schedule the context before executing it
					deferred.addLast(childContext);
				}
			}
		}
		else
		{
			// Link by priority
			insertByPriority(childContext);
		}
		return childContext;
	}
	
	/**
	 * Creates a new context with its own function and scope tables.
	 * @param host Script host for engine function/procedure execution
	 * @param calls Initial call stack frames
	 * @param values Initial operand stack slots
	 * @param stack Initial local variable slots
	 * @param standalone Standalone context (not scheduled)
	 */
	public static ScriptContext create(ScriptEngine host, int calls, int values, int stack, boolean standalone)
	{
        ScriptContext context = new ScriptContext(host, calls, values, stack);
        // Check standalone
		if (!standalone)
		{
			// Ensure execution of contexts planned by priorities
			allContexts.add(context);
			// Standalone contexts stay out of allContexts and never get slices from
			// runScheduler.
			context.priority = DefaultPriority;
		}
        return context;
	}
	
	/**
	 * Resolves a symbolic variable for a stack receiver entry.
	 * @param op Local index, or -1 for scope and below for globals
	 * @return Stack slot to be left on the stack
	 */
    private Variant resolveOperand(int op)
    {
        // Layout: the key slots, then their count on top. For op below zero the first key slot is
        // the variable name; for a local every slot is a subscript. Example: global a[2]["x"] is
        // pushed as "a", 2, "x", 3, so keyCount is 3 and valueStart is four below the top.
        int keyCount = operands[stackTop - 1].getNumber();
        // In order to work correctly must be cleared before the
        // variable is obtained since the stack might be altered
        int valueStart = (stackTop - 1) - keyCount;
        Variant value;
        // resolveChain still reads the key slots above the lowered stackTop; the caller then
        // writes the result into the slot at valueStart.
        stackTop = valueStart;
        // Check local variable function symbol
        if (op < 0)
        {
            Variant holder = getOrCreateEntry(op == -1 ? scope : globals, operands[valueStart].getString());
            value = holder.deref();
            // Verify array access and update index
            if (keyCount == 1) return value;
            valueStart++;
            keyCount--;
        }
        else
        {
            value = locals[localBase + op].deref();
        }
        // Get (or create) variable reference
        return resolveChain(value, valueStart, keyCount);
    }
    
    /**
	 * Retrieves the entry stored under the specified name.
	 * @param container Container of the variant
	 * @param name Property name to apply
	 * @return Stored variant or null
	 */
	private static Variant lookupEntry(ChainedHashMap container, String name)
	{
		return (Variant) container.get(name);
	}
	
	/**
	 * Resolves the element for a number of indexed offsets.
	 * @param value Base variable to address
	 * @param offset Index/offset within the stack
	 * @param length Variable depth access
	 * @return Stack slot to be pushed onto the stack (don't use returnSlot)
	 */
	private Variant resolveChain(Variant value, int offset, int length)
	{
		// Verify array access and update index
		for (int i = 0; i < length; i++)
		{
			Variant item = operands[offset + i];
			Variant indexed = value.resolve(item, symbols);
			// Create the missing element
			if (indexed == null)
			{
				// A type 3 key is a member name: it becomes a field index through the member table
				// whose position the container holds as its number. returnSlot is borrowed to hold
				// that index, so its previous content is lost.
				if (item.getType() == 3)
				{
					int index = ((MemberTable) symbols.get(value.getNumber())).indexOf(item.getString());
					returnSlot.setNumber(index);
					value.setElement(returnSlot, null);
				}
				else
				{
					value.setElement(item, null);
				}
				// Looked up again after creation so the walk continues from the stored element.
				indexed = value.resolve(item, symbols);
			}
			value = indexed;
		}
		return value.deref(); // Resolved variant object
	}
	
	/**
	 * Takes the called function name from the stack for the indirect call functions.
	 * @param name Script function name
	 * @param argLength Arguments count
	 * @return Popped function name, or null if the function is called directly
	 */
	private String popCallName(String name, int argLength)
	{
		// Only the indirect call functions (matched by hash) take the name from the stack
		int hashCode = name.hashCode();
		// Only names whose hash lies in this nine-value range take the callee name from the stack;
		// all others return null and are resolved directly.
		if (hashCode < -1442983381 || hashCode > -1442983373) return null;
		// Finally check real function name
		int functNameAt = stackTop - argLength;
		String functName = operands[functNameAt].getString();
		// The name slot counts as one argument, so the named function must take one fewer.
		if (functionArgCount(functName) != argLength - 1) throw new RuntimeException("Don't call function " + functName);
		while (argLength > 0)
		{
			operands[(stackTop - argLength) + 0].copyFrom(operands[(stackTop - argLength) + 1]);
			argLength--;
		}
		stackTop--;
		return functName;
	}
	
	/**
	 * Clears the global memory pool.
	 */
	public static void clearMemoryPool()
	{
		memoryPool.clear();
	}

	/**
	 * Switches the current context to the target function and copies arguments.
	 * @param varBase Local variable base to apply
	 * @param func Target function to call
	 * @param argCount Number of arguments to pop from the stack
	 */
	private void enterFunction(int varBase, ScriptFunction func, int argCount)
	{
		// Store call jump on the further location
		try
		{
			// The frame keeps the stack position below the arguments, so returnFromCall puts the
			// result where the first argument was.
			frames[frameDepth].setFrame(currentFunction, pc, localBase, (stackTop - argCount));
			frameDepth++;
		}
		catch (IndexOutOfBoundsException e)
		{
			// frames never grows; entering depth frames.length raises
			// ArrayIndexOutOfBoundsException, reported as error 3.
			throw new EngineException(3, "Function stack overflow");
		}
		// Jump to the target routine
		currentFunction = func;
		// Callee locals start varBase slots above the caller's; the locals array never grows
		// either.
		localBase += varBase;
		stringConsts = func.constants;
		intConstants = currentFunction.intConstants;
		code = currentFunction.code;
		pc = 0;
	}
	
	/**
	 * Writes the provided arguments to the operand stack (argument order).
	 * @param argCount Number of arguments
	 * @param values Variants with the argument values
	 */
	private void pushArgs(int argCount, Variant[] values)
	{
		for (int i = 0; i < argCount; i++)
		{
			operands[stackTop++].copyFrom(values[i]);
		}
	}
	
	/**
	 * Puts a property for the specified object.
	 * @param container Container of the variant
	 * @param name Property name to apply
	 * @param value Target value to be set
	 */
	private static void putEntry(ChainedHashMap container, String name, Variant value)
	{
		Variant prop = (Variant) container.get(name);
		if (prop == null)
		{
			container.put(name, new Variant(value));
		}
		else
		{
			prop.copyFrom(value);
		}
	}
	
	/**
	 * Runs a time slice of the specified context.
	 * @param context Context to resume
	 */
	private void resumeContext(ScriptContext context)
	{
		// Mirrors one runScheduler step: a slice, then one sleep tick counted down.
		context.execute();
		// Verify ending sleeps for the next context
		if (context.sleepTicks > 0) context.sleepTicks--;
	}
	
	/**
 	 * Assigns the index of the specified member table to the provided variant.
 	 * @param value Slot to apply the symbolic name to
	 * @param name Member table name
	 */
	public static void setStructType(Variant value, String name)
	{
		value.setStructIndex(symbols.indexOf(name));
	}
	
	/**
	 * Initializes the host and the call, local and operand stacks.
	 * @param host Script host engine for engine function/procedure execution
	 * @param calls Number of call stack frames to reserve
	 * @param values Number of operand stack slots to reserve
	 * @param stack Number of local variable slots to reserve
	 */
	private void initBuffers(ScriptEngine host, int calls, int values, int stack)
	{
		// Initialize state variables
		this.host = host;
		this.alive = true;
		// Initialize call stack
		this.frames = new CallFrame[Math.max(calls, InitialFrames)];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = new CallFrame();
		}
		// Initialize local variables count
		this.locals = new Variant[Math.max(stack, InitialStack)];
		for (int i = 0; i < locals.length; i++)
		{
			locals[i] = new Variant();
		}
		// Initialize operand stack
		this.operands = new Variant[Math.max(values, InitialValues)];
		for (int i = 0; i < operands.length; i++)
		{
			operands[i] = new Variant();
		}
		// Store estimated memory usage
		memoryEstimate = 160 + 34 * frames.length + 28 * (operands.length + locals.length);
		CommandPool.reserve(memoryEstimate);
	}
	
	/**
	 * Assigns an arbitrary variable to the application scope.
	 * @param name Global name to apply
	 * @param value Target value to be set
	 */
	public static void setGlobal(String name, Variant value)
	{
		putEntry(globals, name, value);
	}
	
	/**
	 * Resolves a symbolic name to a loaded script function or invokes a built-in command.
	 * @param function Script function name
	 * @param argCount Number of arguments
	 * @return Loaded script function or null if a built-in was executed
	 */
	private ScriptFunction resolveFunction(String function, int argCount)
	{
		ScriptFunction value = (ScriptFunction) functions.get(function); 
		if (value == null)
		{
			// Check root context to allow separate shared memory
			Variant[] params = (this == rootContext) ? rootArgs : ScriptContext.args;
			// Get a route to the engine function with call arguments
			stackTop -= argCount;
			for (int i = 0; i < argCount; i++)
			{
				params[i].copyFrom(operands[stackTop + i]);
			}
			// Execute function or emulate return from some engine command
			Variant engValue = invokeBuiltin(function, params);
			// Push the resulting value (if any) to the operands stack
			operands[stackTop].copyFrom(engValue);
			stackTop++;
		}
		return value;
	}
	
	/**
	 * Retrieves the entry stored under the specified name, creating it if missing.
	 * @param container Container of the variant
	 * @param name Property name to apply
	 * @return Variant associated with the property under the specified name
	 */
	private static Variant getOrCreateEntry(ChainedHashMap container, String name)
	{
		Variant value = (Variant) container.get(name);
		if (value == null)
		{
			// Create a new variant in the container
			value = new Variant();
			container.put(name, value);
		}
		return value;
	}
	
	/**
	 * Moves the value at the top of the operand stack by resolving the variable for the
	 * current context chain. The opcode is used to distinguish local variables (positive)
	 * from scope-function or global variables (negative), and fetches the variable (if
	 * necessary) to be applied in accordance with the current system state.
	 * @param op Valid operation executed
	 */
	private void storeResolved(int op)
	{
		// Set the property value from the stack
		Variant srcValue = operands[stackTop - 1];
		// Same layout as resolveOperand with the value above the count. It stays in its slot until
		// copied, since resolution writes nothing to the operand stack.
		int keyCount = operands[stackTop - 2].getNumber();
		int valueStart = stackTop - (2 + keyCount);
		Variant value;
		stackTop = valueStart;
		// Check local variable function symbol
		if (op < 0)
		{
			Variant holder = getOrCreateEntry(op == -1 ? scope : globals, operands[valueStart].getString());
			value = holder.deref();
			// Verify array access and update index
			if (keyCount == 1)
			{
				value.copyFrom(srcValue);
				return;
			}
			valueStart++;
			keyCount--;
		}
		else
		{
			value = locals[localBase + op].deref();
		}
		// Get variable reference and copy the value
		value = resolveChain(value, valueStart, keyCount);
		value.copyFrom(srcValue);
	}
	
	/**
	 * Inserts the context in the specified priority corresponding row.
	 * @param context Target context
	 */
	private static void insertByPriority(ScriptContext context)
	{
		int i;
		// Scanning from the tail keeps equal priorities in arrival order: inserting 50 into 10,
		// 50, 50, 80 lands at index 3.
		for (i = allContexts.size(); i > 0; i--)
		{
			ScriptContext other = (ScriptContext) allContexts.get(i - 1);
			if (context.priority >= other.priority) break;
		}
		allContexts.insert(i, context);
	}
	
	/**
	 * Initializes the script pushing the specified function once verified. Nothing
	 * is done if the context is already running a function. If the entrance function
	 * is not loaded an EngineException type 2 error is thrown.
	 * @param function Initial function to call
	 * @param args Call arguments
	 */
	private void startScript(String function, Variant[] args)
	{
		// Check script state for initialization
		if (pc != 0) return;
		// An unknown function throws error 2 before anything is logged or pushed.
		enterScript(function);
		// Add arguments from frame stack
		pushArgs(functionArgCount(function), args);
		// Log the loaded function
		log.push("Script " + scriptName);
		log.push(function);
		waitlist.push(rootContext);
		started = true;
	}
	
	/**
	 * Dispatches known engine functions. For speed reasons, it is done by means
	 * of hash match; unknown names are passed to the host.
	 * @param name Script function name
	 * @param args Call arguments
	 * @return Variant with the result or null
	 */
	private Variant invokeBuiltin(String name, Variant[] args)
	{
		switch (name.hashCode())
		{
		case 1252859529:
			sleepTicks = 1;
			return null;
		case 1252859530:
			sleepTicks = args[0].getNumber();
			return null;
		case 1600144837:
			setStructType(args[0].deref(), args[1].getString());
			return null;
		case 557520195:
		{
			int index = symbols.indexOf(args[0].getString());
			if (index >= 0)
			{
				// Replacing in place keeps indices already stored by setStructType valid.
				symbols.set(index, new MemberTable(args[0].getString(), args[1].getString()));
			}
			else
			{
				symbols.add(new MemberTable(args[0].getString(), args[1].getString()));
			}
			return null;
		}
		case -342935076:
			returnSlot.setString(scriptName);
			return returnSlot;
		case 2001045816:
			returnSlot.setNumber(args[0].length());
			return returnSlot;
		case -1161610552:
		case -1161610551:
		case -1161610550:
		case -1161610549:
		case -1161610548:
		case -1161610547:
		case -1161610546:
		case -1161610545:
		case -1161610544:
			returnSlot.setObject(spawnContext(this, name, args, false));
			return returnSlot;
		case -28462027:
		case -28462026:
		case -28462025:
		case -28462024:
		case -28462023:
		case -28462022:
		case -28462021:
		case -28462020:
		case -28462019:
			returnSlot.setObject(spawnContext(this, name, args, true));
			return returnSlot;
		case -791767488:
		case -791767487:
		case -791767486:
		case -791767485:
		case -791767484:
		case -791767483:
		case -791767482:
		case -791767481:
		case -791767480:
		{
			ScriptContext context = spawnContext(this, name, args, false);
			// The spawned context also goes on waitlist, so it is destroyed when the current
			// script function returns.
			waitlist.push(context);
			returnSlot.setObject(context);
			return returnSlot;
		}
		case 606431309:
			returnSlot.copyFrom(args[0].deref().putAt(args[1], args[2]));
			return returnSlot;
		case -448178345:
			returnSlot.copyFrom(args[0].deref().getChild(args[1]));
			return returnSlot;
		case 86957174:
			// Return the number value or get it from the string (if needed)
			if (args[0].getType() == 2)
			{
				returnSlot.setNumber(args[0].getNumber());
			}
			else
			{
				int number;
				try
				{
					// parseInt throws NumberFormatException for null or non-numeric text, which
					// gives 0.
					number = Integer.parseInt(args[0].getString());
				}
				catch (Exception e)
				{
					number = 0;
				}
				returnSlot.setNumber(number);
			}
			return returnSlot;
		case -611829181:
			returnSlot.setString(args[0].typeName());
			return returnSlot;
		case 1237835885:
			returnSlot.copyFrom(args[0].deref().append(args[1]));
			return returnSlot;
		case -526561474:
		{
			String value;
			if (args[0].getType() != 3)
			{
				value = String.valueOf(args[0].getNumber());
			}
			else
			{
				value = args[0].getString();
			}
			returnSlot.setString(value);
			return returnSlot;
		}
		case -240364744:
			// A context is queued once; isIdle() lets only the head run.
			if (this != runQueue.peek() && runQueue.indexOf(this) < 0)
			{
				runQueue.push(this);
			}
			return null;
		case -2060038241:
			runQueue.removeObject(this);
			return null;
		case -232486942:
			returnSlot.setString(describeState());
			return returnSlot;
		case -1323136907:
			returnSlot.setNumber(priority);
			return returnSlot;
		case 168237322:
			// These sizes wait for the next child constructor.
			initFrames = Math.max(args[0].getNumber(), InitialFrames);
			initValues = Math.max(args[1].getNumber(), InitialValues);
			initStack = Math.max(args[2].getNumber(), InitialStack);
			return null;
		case 168237323:
			initFrames = Math.max(args[0].getNumber(), InitialFrames);
			initValues = Math.max(args[1].getNumber(), InitialValues);
			initStack = Math.max(args[2].getNumber(), InitialStack);
			// Also sets the one-shot priority of the next spawn.
			pendingPriority = args[3].getNumber();
			return null;
		case -615940233:
			for (int i = 0; i < allContexts.size(); i++)
			{
				ScriptContext context = (ScriptContext) allContexts.get(i);
				// Only contexts of the same host are paused, never the caller.
				if (context.host == host && context != this) context.pause();
			}
			return null;
		case -615940232:
			((ScriptContext) args[0].getObject()).pause();
			return null;
		case -771474776:
			for (int i = 0; i < allContexts.size(); i++)
			{
				ScriptContext context = (ScriptContext) allContexts.get(i);
				// Only contexts of the same host are resumed, never the caller.
				if (context.host == host && context != this) context.resume();
			}
			return null;
		case -771474775:
			((ScriptContext) args[0].getObject()).resume();
			return null;
		case 2004637079:
			unload(args[0].getString());
			return null;
		case 73596374:
			extend.Extension.execute(args[0].toString());
			return null;
		case 464674174:
			if (args[0].getObject() instanceof ScriptContext) ((ScriptContext) args[0].getObject()).destroy();
			return null;
		case 205528677:
		{
			String scriptName = args[0].getString();
			include(scriptName, false);
			// Check script variable for support scripts
			Variant scriptVariant = getGlobal(scriptName);
			if (scriptVariant != null && scriptVariant.getString() != null) include(scriptVariant.getString(), true);
			return null;
		}
		case 1264181185:
			returnSlot.setBoolean(functions.get(args[0].getString()) != null);
			return returnSlot;
		default:
			// VM or host function
			return host.callFunction(this, name, args);
		}
	}
	
	/**
	 * Moves the value at the top of the operand stack by applying an operator to the variable. 
	 * The exact behavior of this instruction depends on the index and value being operated on.
	 * Assignment and increment operators that operate on local and global variables are applied
	 * directly to the object at that index in memory using the object model functions.
	 * @param op Valid operation executed
	 */
	private void operateResolved(int op)
	{
		// Set the property value from the stack
		int operator = operands[stackTop - 1].getNumber();
		Variant srcValue = operands[stackTop - 2];
		// Layout is keys, count, value, then operator; all are dropped before the operator is
		// applied.
		int keyCount = operands[stackTop - 3].getNumber();
		int valueStart = stackTop - (3 + keyCount);
		Variant value;
		stackTop = valueStart;
		// Check local variable function symbol
		if (op < 0)
		{
			Variant holder = getOrCreateEntry(op == -1 ? scope : globals, operands[valueStart].getString());
			value = holder.deref();
			// Verify array access and update index
			if (keyCount == 1)
			{
				value.applyBinary(srcValue, operator);
				return;
			}
			valueStart++;
			keyCount--;
		}
		else
		{
			value = locals[localBase + op].deref();
		}
		// Get variable reference and copy the value
		value = resolveChain(value, valueStart, keyCount);
		value.applyBinary(srcValue, operator);
	}
	
	/**
	 * Removes the entry stored under the specified name.
	 * @param container Container of the variant
	 * @param name Property name to apply
	 */
	private static void removeEntry(ChainedHashMap container, String name)
	{
		container.remove(name);
	}
	
	/**
	 * Checks whether functions of the specified script are loaded in any
	 * scheduled context.
	 * @param script Target script to check
	 * @return If the specified script has been loaded
	 */
	public static boolean isLoaded(String script)
	{
		for (int i = 0; i < allContexts.size(); i++)
		{
			ScriptContext context = (ScriptContext) allContexts.get(i);
			Enumeration loadedFunctions = context.functions.values();
			while (loadedFunctions.hasMoreElements())
			{
				ScriptFunction function = (ScriptFunction) loadedFunctions.nextElement();
				if (function.scriptName.equals(script)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Retrieves a global variable for the running script(s).
	 * @param name Property name to apply
	 * @return Global object attached to the specified property name
	 */
	public static Variant getGlobal(String name)
	{
		return lookupEntry(globals, name);
	}
	
	/**
	 * Removes a global variable.
	 * @param name Property name to apply
	 */
	public static void clearGlobal(String name)
	{
		removeEntry(globals, name);
	}
	
	/**
	 * Jumps to the target function and resets the stacks, so that the execute
	 * routine starts at its first instruction.
	 * @param function Initial function to call
	 * @throws EngineException If the function is not loaded
	 */
	private void enterScript(String function)
	{
		// Simulate the call to the initial script call (and check it's loaded)
		ScriptFunction value = (ScriptFunction) functions.get(function); 
		if (value == null) throw new EngineException(2, "Invalid function " + function);
		currentFunction = value;
		// Load first script function and initialize stack
		localBase = 0;
		stringConsts = value.constants;
		intConstants = currentFunction.intConstants;
		code = currentFunction.code;
		frameDepth = 0;
		stackTop = 0;
		pc = 0;
	}
	
	/**
	 * Obtains the argument count from the specified function.
	 * @param name Script function name
	 * @return Number of function arguments
	 */
	private int functionArgCount(String name)
	{
		// The arity is the last character of the name read as a decimal digit, so 0 to 9
		// arguments; "Main_0" gives 0 and "Step_3" gives 3.
		return name.charAt(name.length() - 1) - '0';
	}
	
	/**
	 * Runs one scheduler pass: queued contexts are inserted by priority,
	 * destroyed contexts are removed and every started, not suspended context
	 * executes a time slice; contexts that finish are destroyed.
	 * @return True if no scheduled contexts remain
	 */
	public static boolean runScheduler()
	{
		// Store the free memory before the pass
		long freeMem = Runtime.getRuntime().freeMemory();
		ScriptContext context;
		stepCount = 0;
		// Count the passes per wall-clock second
		long now = System.currentTimeMillis();
		if (now - passSecond >= 1000)
		{
			fps = (passSecond == 0) ? 0 : (int) (passCount * 1000L / (now - passSecond));
			passCount = 0;
			passSecond = now;
		}
		passCount++;
		// Flush deferred contexts and on queue next
		if (waitingContexts.size() > 0)
		{
			for (int i = 0; i < waitingContexts.size(); i++)
			{
				insertByPriority((ScriptContext) waitingContexts.get(i));
			}
			waitingContexts.clear();
		}
		// Execute the contexts
		for (int i = 0; i < allContexts.size(); i++)
		{
			context = (ScriptContext) allContexts.get(i);
			// Spawns during this slice compare against this priority.
			priorityThreshold = context.priority;
			// Check for normal script execution or termination
			if (!context.alive)
			{
				// The index steps back so the entry after the removed one is not skipped.
				allContexts.removeAt(i--);
				continue;
			}
			else if (!context.started || context.suspended)
			{
				continue;
			}
			runningContext = context;
			if (context.execute()) context.destroy();
			// Verify sleeping mode
			if (context.sleepTicks > 0) context.sleepTicks--;
		}
		// Can be negative when the garbage collector runs during the pass.
		memoryUsed = (int) (freeMem - Runtime.getRuntime().freeMemory());
		return (allContexts.size() == 0);
	}
	
	/**
	 * Retrieves the current log for debugging purposes.
	 * @return Current running script log
	 */
	public static ObjectList currentLog()
	{
		// runningContext is set only by runScheduler, so this is the log of the last context
		// given a slice there.
		return runningContext.log;
	}
	
	/**
	 * Gets the frame rate: scheduler passes (one a frame) per second, measured over the last
	 * second or more of wall time.
	 * @return Frames per second
	 */
	public static int getFps()
	{
		return fps;
	}
	
	/**
	 * Gets the script execution tick count.
	 * @return Execution tick
	 */
	public static int getStepCount()
	{
		return stepCount;
	}
	
	/**
	 * Simulates a time slice of script execution. The context runs until it
	 * sleeps or reaches the end of its code. When there is no further code
	 * to execute, the context must be destroyed.
	 * @return Execution state, whether the context terminated or not
	 */
	private boolean execute()
	{
		int instruction;
		int opValue;
		int operand;
		int varBase;
		Variant target;
		Variant variable, slot;
		// Main instruction execution loop
		while (sleepTicks == 0 && pc < code.length)
		{
			// Execution cycle ticks
			stepCount++;
			// Get the next instruction opcode
			instruction = code[pc++] & 0xFFFF;
			// Instructions are 16 bits: the low 5 bits pick the opcode and the high 11 bits carry
			// opValue, 0 to 2047. The mask undoes sign extension of the short; without it a set
			// top bit would give a negative opValue. Example: 0x8022 is opcode 2 with opValue
			// 1025.
			opValue = instruction >> 5; // Jump target
			// Operands are biased by 1024, so they run from -1024 to 1023: opValue 1025 gives 1
			// and 1023 gives -1. Jumps use opValue unbiased, so only the first 2048 code positions
			// can be targets.
			operand = opValue - 1024; // Biased operand value
			switch (instruction & 0x1F)
			{
			case 1: // Push boolean
				operands[stackTop].setBoolean(operand != 0);
				stackTop++;
				break;
			case 2: // Push integer
				operands[stackTop].setNumber(operand);
				stackTop++;
				break;
			case 3: // Push integer constant
				operands[stackTop].setNumber(intConstants[operand]);
				stackTop++;
				break;
			case 4: // Push string constant
				operands[stackTop].setString(stringConsts[operand]);
				stackTop++;
				break;
			case 5: // Push local
				variable = locals[localBase + operand].deref();
				slot = operands[stackTop];
				slot.copyFrom(variable);
				stackTop++;
				break;
			case 6: // Push resolved variable
				// Resolve the operand and get the result
				variable = resolveOperand(operand);
				slot = operands[stackTop];
				slot.copyFrom(variable);
				stackTop++;
				break;
			case 7: // Pop to local
				stackTop--;
				variable = locals[localBase + operand];
				// Dereference unless a reference is stored
				if (variable.getType() == 6 && operands[stackTop].getType() != 6) variable = variable.deref();
				variable.copyFrom(operands[stackTop]);
				break;
			case 8: // Store to resolved variable
				storeResolved(operand);
				break;
			case 9: // Pop
				stackTop--;
				break;
			case 10: // Push null
				operands[stackTop].setNull();
				stackTop++;
				break;
			case 11: // Operate on local
				stackTop -= 2;
				target = locals[localBase + operand].deref();
				target.applyBinary(operands[stackTop], operands[stackTop + 1].getNumber());
				break;
			case 12: // Operate on resolved variable
				operateResolved(operand);
				break;
			case 13: // Call function
			{
				// The popped value is the offset, from the caller's base, where the callee's
				// locals start.
				varBase = operands[--stackTop].getNumber();
				String function = stringConsts[operand];
				// Apply the administrative function with call arguments
				int argCount = functionArgCount(function);
				String called = popCallName(function, argCount);
				if (called != null)
				{
					argCount--;
					function = called;
				}
				// Apply changes if function is real
				log.push(function);
				ScriptFunction func = resolveFunction(function, argCount);
				// Jump to the target function and execution offset
				if (func != null)
				{
					enterFunction(varBase, func, argCount);
					// rootContext marks how far waitlist is unwound when this callee returns.
					waitlist.push(rootContext);
				}
				else
				{
					log.pop();
				}
				break;
			}
			case 14: // End of function
				// At depth 0 there is no caller; moving pc to the end makes execute report the
				// context finished.
				if (frameDepth < 1)
				{
					// Finish the execution and set program counter to maximum
					pc = code.length;
					break;
				}
				log.pop();
				// Return from script function, after jumping to caller
				returnFromCall();
				// Destroy the contexts spawned by the call, up to the root marker
				while (true)
				{
					// Destroys every context added to waitlist during this call, down to the
					// marker pushed when it was entered.
					ScriptContext context = (ScriptContext) waitlist.pop();
					if (context == rootContext) break;
					context.destroy();
				}
				break;
			case 15: // Pop and jump if false
				if (!operands[--stackTop].isTrue()) pc = opValue;
				break;
			case 16: // Jump
				pc = opValue;
				break;
			case 17: // Jump and pop both if equal, else pop one
				// Switch-style compare: on a match both candidate and subject are popped before
				// the jump; otherwise only the candidate goes, leaving the subject for the next
				// case.
				if (operands[stackTop - 1].equals(operands[stackTop - 2]))
				{
					stackTop -= 2;
					pc = opValue;
				}
				else
				{
					stackTop--;
				}
				break;
			case 18: // Unary operator
				operands[stackTop - 1].applyUnary(operand);
				break;
			case 19: // Binary operator
				stackTop--;
				operands[stackTop - 1].applyBinary(operands[stackTop], operand);
				break;
			case 20: // Push local reference
				slot = operands[stackTop];
				// The reference points at the local slot itself, not its dereferenced value.
				slot.setRef(locals[localBase + operand]);
				stackTop++;
				break;
			case 21: // Push resolved variable reference
				// Resolve operand and get stored address
				variable = resolveOperand(operand);
				slot = operands[stackTop];
				slot.setRef(variable);
				stackTop++;
				break;
			case 22: // Transfer to local
				stackTop--;
				// Unlike opcode 7 this never follows a reference; the slot itself is overwritten.
				locals[localBase + operand].copyFrom(operands[stackTop]);
				break;
			case 23: // Append to local array
			{
				Variant item = locals[localBase + operand];
				ObjectList array = item.getArray();
				if (array == null)
				{
					array = new ObjectList();
					item.setArray(array);
				}
				stackTop--;
				// The element is a copy, since the stack slot is reused by later pushes.
				array.add(new Variant(operands[stackTop]));
				break;
			}
			case 24: // Jump if true (keep value)
				// Opcodes 24 and 25 leave the tested value on the stack, unlike opcode 15.
				if (operands[stackTop - 1].isTrue()) pc = opValue;
				break;
			case 25: // Jump if false (keep value)
				if (!operands[stackTop - 1].isTrue()) pc = opValue;
				break;
			case 26: // Skip forward unless debug mode is on
			{
				Variant debug = getGlobal("Debug");
				// Without a true Debug global, the next operand instructions are skipped; pc
				// already points past this one.
				if (debug == null || !debug.isBooleanTrue()) pc += operand;
				break;
			}
			default:
				throw new EngineException(2, "Invalid command " + (instruction & 0x1F));
			}
		}
		return (pc >= code.length);
	}
	
	/**
	 * Resumes normal code execution and removes the current program stack
	 * depth. The stack is reset to the caller's position, keeping the value
	 * on top of the stack (if any) as the return value.
	 */
	private void returnFromCall()
	{
		// Restore previous function state
		CallFrame frame = frames[--frameDepth];
		currentFunction = frame.function;
		localBase = frame.base;
		pc = frame.pc;
		// Return to the caller and move the returned value if needed
		int returnTop = frame.stackBase + 1;
		if (stackTop != returnTop)
		{
			Variant srcValue = operands[stackTop - 1];
			Variant dstValue = operands[returnTop - 1];
			dstValue.copyFrom(srcValue);
		}
		stackTop = returnTop;
		stringConsts = currentFunction.constants;
		intConstants = currentFunction.intConstants;
		code = currentFunction.code;
	}
	
	/**
	 * Constructs and returns the detailed running script execution state.
	 * @return String with the execution status
	 */
	private String describeState()
	{
		// Get the whole internal state and return as string
		buffer.setLength(0);
		// The shared buffer is reset first; output reads contexts, globals, scope, e.g. "3,12,4".
		buffer.append(allContexts.size()).append(',');
		buffer.append(globals.size()).append(',');
		buffer.append(this.scope.size());
		return buffer.toString();
	}
	
	/**
	 * Simulates a fixed function call jumping to target location. The function
	 * is executed to completion on the root context using this context's host,
	 * functions and scope.
	 * @param function Initial function to call
	 * @param args Call arguments
	 * @return Resulting variant (valid until next execution only)
	 */
	public Variant call(String function, Variant[] args)
	{
		// rootContext is shared by every call(), so its host, functions and scope are borrowed
		// under this lock and cleared afterwards.
		synchronized (rootContext)
		{
			rootContext.host = host;
			rootContext.functions = functions;
			rootContext.scope = scope;
			// Tell the root context to jump to the specified function with arguments
			rootContext.enterScript(function);
			rootContext.pushArgs(functionArgCount(function), args);
			// Execute only the root context and obtain the result (when returns); a sleep can't
			// wait here, so its ticks are counted down as the scheduler would
			while (!rootContext.execute())
			{
				if (rootContext.sleepTicks > 0) rootContext.sleepTicks--;
			}
			// Store return value by copying from operand stack
			if (rootContext.stackTop > 0)
			{
				// result is one static variant, overwritten by the next call().
				result.copyFrom(rootContext.operands[rootContext.stackTop - 1]);
			}
			else
			{
				result.setNull();
			}
			// Release arguments reference
			rootContext.host = null;
			rootContext.functions = null;
			rootContext.scope = null;
			return result;
		}
	}
	
	/**
	 * Unloads the current functions and loads them again from compilation.
	 * @param script Target file to load
	 */
	public void load(String script)
	{
		// Clear the functions list linked by context and restart execution
		memoryEstimate -= functions.size() * 44;
		CommandPool.release(functions.size() * 44);
		functions.clear();
		scope.clear();
		// Get (cached) script and parse the functions
		ScriptDefinition definition = (ScriptDefinition) memoryPool.get(script);
		if (definition == null)
		{
			definition = ScriptDefinition.load(script);
			memoryPool.put(definition);
		}
		memoryEstimate += definition.names.length * 44;
		CommandPool.reserve(definition.names.length * 44);
		// Paste the same script definition
		for (int i = 0; i < definition.names.length; i++)
		{
			String name = definition.names[i];
			ScriptFunction function = new ScriptFunction(script, name, definition.constants[i], definition.intConstants[i], definition.code[i], true);
			this.functions.put(name, function);
		}
		// Clear the queue and load script variables
		runQueue.clear();
		// Check for symbol and set execution flag on
		Variant symbol = getGlobal(script);
		// A string global named after the script names a second script included over this one,
		// shared functions too.
		if (symbol != null && symbol.getString() != null) include(symbol.getString(), true);
		// Store the script name and restart execution if scheduled
		scriptName = script;
		// Restarts only scheduled contexts, and startScript does nothing while pc is non-zero.
		// "Main_0" takes no arguments, so the null array is never read.
		if (waitingContexts.indexOf(this) >= 0 || allContexts.indexOf(this) >= 0) startScript("Main_0", null);
	}
	
	/**
	 * Adds the functions from the specified script, replacing the loaded
	 * functions that are not shared.
	 * @param script Script name to include
	 * @param replaceShared If shared functions should be replaced too
	 */
	public void include(String script, boolean replaceShared)
	{
		// Get (cached) script definition
		ScriptDefinition definition = (ScriptDefinition) memoryPool.get(script);
		if (definition == null)
		{
			definition = ScriptDefinition.load(script);
			memoryPool.put(definition);
		}
		// Paste the same script definition
		for (int i = 0; i < definition.names.length; i++)
		{
			ScriptFunction function = (ScriptFunction) functions.get(definition.names[i]);
			// Shared functions are kept unless replaceShared is set. A replacement keeps the original
			// script name and shared flag; only names new to the map add to the estimate.
			if (function == null || !function.shared || replaceShared)
			{
				if (function == null)
				{
					memoryEstimate += 44;
					CommandPool.reserve(44);
				}
				String externalScript = (function == null) ? script : function.scriptName;
				boolean shared = (function == null) ? false : function.shared;
				String name = definition.names[i];
				function = new ScriptFunction(externalScript, name, definition.constants[i], definition.intConstants[i], definition.code[i], shared);
				this.functions.put(name, function);
			}
		}
	}
	
	/**
	 * Stops execution of this context and all children.
	 */
	public void pause()
	{
		for (int i = 0; i < children.size(); i++)
		{
			((ScriptContext) children.get(i)).pause();
		}
		suspended = true;
		// The extra tick stops a running slice at the next check. After resume() it costs one pass
		// with no instructions; each pause() adds another tick.
		sleepTicks += 1;
	}
	
	/**
	 * Removes the functions loaded from the specified script.
	 * @param script Script name to unload
	 */
	public void unload(String script)
	{
		ScriptDefinition definition = (ScriptDefinition) memoryPool.get(script);
		// Nothing to unload if the script was never loaded
		if (definition == null) return;
		Enumeration loadedFunctions = functions.values();
		// Names are collected first so the map is not changed while its functions are walked.
		ObjectList removeList = new ObjectList();
		while (loadedFunctions.hasMoreElements())
		{
			ScriptFunction function = (ScriptFunction) loadedFunctions.nextElement();
			if (function.scriptName != null && function.scriptName.equals(script)) removeList.add(function.functionName);
		}
		// Remove the collected functions
		for (int i = 0; i < removeList.size(); i++)
		{
			memoryEstimate -= 44;
			CommandPool.release(44);
			functions.remove(removeList.get(i));
		}
	}
	
	/**
	 * Resumes execution of this context and all children.
	 */
	public void resume()
	{
		for (int i = 0; i < children.size(); i++)
		{
			((ScriptContext) children.get(i)).resume();
		}
		suspended = false;
	}
	
	/**
	 * Destroys the context and all its children, detaching it from its parent
	 * and the run queue. Destroyed contexts are removed on the next scheduler pass.
	 */
	public void destroy()
	{
		// First kill all children and remove itself from parents
		while (children.size() > 0)
		{
			((ScriptContext) children.get(0)).destroy();
		}
		// Remove from parents and children list
		if (parent != null)
		{
			parent.waitlist.removeObject(this);
			parent.children.removeObject(this);
		}
		// Finish from running or queue list
		runQueue.removeObject(this);
		alive = false;
		// Stops a slice in progress at the next check; the scheduler unlinks the context on its
		// next pass because alive is false.
		sleepTicks++;
		// Remove from reference and memory count
		CommandPool.release(memoryEstimate);
	}
	
	/**
	 * Checks if the script is suspended by pause() and resume().
	 * @return Suspension status
	 */
	public boolean isSuspended()
	{
		return suspended;
	}
	
	/**
	 * Compares contexts by identity.
	 */
	@Override
	public boolean equals(Object object)
	{
		return (this == object);
	}
	
	/**
	 * Verifies if the context is still alive (not destroyed).
	 * @return Alive flag
	 */
	public boolean isAlive()
	{
		return alive;
	}
	
	/**
	 * Obtains the stack sizes of the root of this context.
	 * @return Array of length 3 with calls, values and stack stack of the script
	 */
	public int[] getSizes()
	{
		ScriptContext top = getRoot();
		return new int[] { top.frames.length, top.operands.length, top.locals.length };
	}
	
	/**
	 * Finds the topmost parent of this context.
	 * @return Root parent
	 */
	public ScriptContext getRoot()
	{
		ScriptContext top = this;
		while (top.parent != null) top = top.parent;
		return top;
	}
	
	/**
	 * Tells if the context may run: the run queue is empty or it heads the queue.
	 * @return Running state
	 */
	public boolean isIdle()
	{
		// An empty run queue, shared across a context family, lets every member run.
		return (runQueue.size() == 0 || this == runQueue.peek()); 
	}
	
	/**
	 * Loaded script function.
	 */
	private final class ScriptFunction
	{
		public String scriptName; // File name
		public String functionName; // Function name
		public String[] constants; // String constants of the function
		public int[] intConstants; // Integers already extracted
		public short[] code; // Bytecode buffer
		public boolean shared; // Sharing state
		
		/**
		 * Initializes a new Script instance.
		 * @param supplierScript Supplier script file
		 * @param name Script function name
		 * @param constants Constants table
		 * @param intConstants Integer constants table
		 * @param code Bytecode instructions
		 * @param shared Sharing state
		 */
		public ScriptFunction(String supplierScript, String name, String[] constants, int[] intConstants, short[] code, boolean shared)
		{
			this.scriptName = supplierScript;
			this.functionName = name;
			this.constants = constants;
			this.intConstants = intConstants;
			this.code = code;
			this.shared = shared;
		}
	}
	
	/**
	 * Class used to store the caller state of function calls.
	 */
	private final class CallFrame
	{
		public ScriptFunction function; // Stored caller function
		public int pc; // Saved program counter
		public int base; // Saved locals base address
		public int stackBase; // Saved stack position
		
		/**
		 * Stores the caller state.
		 * @param fn Function to store
		 * @param pc Program counter to apply
		 * @param base Locals stack base address
		 * @param stackBase Saved stack base
		 */
		public void setFrame(ScriptFunction fn, int pc, int base, int stackBase)
		{
			this.function = fn;
			this.pc = pc;
			this.base = base;
			this.stackBase = stackBase;
		}
	}
}
