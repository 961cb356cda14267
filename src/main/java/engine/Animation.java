/*
 * Loads a binary animation resource into parts made of track groups, where each track holds
 * 11-float keyframe records and optional curve terms, and then draws or queries those parts
 * through the GL adapter. Instances come from load(), which goes through a static ResourceCache
 * registered with CommandPool. Every byte counted into memorySize during parsing is reserved with
 * CommandPool and handed back in release(). Drawing recurses: a negative record type plays a part
 * of an animation named in animationNames, zero plays another part of this one, and a positive
 * type draws an image layer named in imageNames through LayerDrawer. Names are first remapped
 * through a caller-supplied list of PartMapping entries, and the result is kept in the shared
 * currentBinding field.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.EventSink;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.ResourceCache;
import extend.PartMapping;

import java.io.DataInputStream;
import javax.microedition.khronos.opengles.GL10;

public class Animation implements Cacheable {
	/**
	 * Nesting count of parts with additive blending now being drawn; setBlend changes the GL blend
	 * function only when this count moves between 0 and 1.
	 */
	public static int blendDepth;
	private static ResourceCache cache;
	static {

        // Both limits go to ResourceCache unchanged; the one cache is shared by every Animation
        // and is registered with CommandPool when the class loads.
        Animation.cache = new ResourceCache(524288, 1048576);

        CommandPool.register(Animation.cache);
	}
	
	public static ObjectList objectPool = new ObjectList();
	public static EventSink sink = new EventSink();
	/**
	 * Shared buffer returned by getTint; each call overwrites it.
	 */
	public static int[] tempColor = new int[4];
	public static int[] tempIndices = new int[10];
	 
	 /**
	  * One playable part, read from the stream in a fixed order: track groups, four tint shorts,
	  * the looping flag, frameCount, event shorts, sound shorts, then the blend flag. Changing
	  * this order changes how every resource file is read.
	  */
	 private final class Part {
	   public Animation.Track[][] tracks;
	   public short[] colors = new short[4];
	   public boolean looping;
	   public int frameCount;
	   public short[] events;
	   public short[] sounds;
	   public boolean blendEnabled;


	   public Part(DataInputStream in)
	     throws Exception
	   {
	     int groupCount = in.readShort();
	     this.tracks = new Animation.Track[groupCount][];
	     for (int j = 0; j < groupCount; j++)
	     {
	       // Each group is preceded by its own track count, so groups may differ in size.
	       this.tracks[j] = new Animation.Track[in.readShort()];
	       for (int k = 0; k < this.tracks[j].length; k++)
	         this.tracks[j][k] = new Animation.Track(in);
	     }
	     for (int m = 0; m < 4; m++)
	       this.colors[m] = in.readShort();

	     this.looping = in.readBoolean();
	     this.frameCount = in.readShort();

	     // Events and sounds are stored as flat short arrays; their entry layouts are decoded in
	     // collectFilteredEvents and collectEvents.
	     int eventCount = in.readShort();
	     this.events = new short[eventCount];

	     for (int i = 0; i < eventCount; i++)
	       this.events[i] = in.readShort();
	     int soundCount = in.readShort();
	     this.sounds = new short[soundCount];
	     for (int i = 0; i < soundCount; i++)
	       this.sounds[i] = in.readShort();
	     this.blendEnabled = in.readBoolean();
	   }
	 }

	 // Keyframes are stored as records of 11 floats each.
	 private final class Track
	 {
	   /**
	    * Length in frames over which drawPart and the event methods wrap or clamp the requested
	    * frame for this track.
	    */
	   public int frameLength;
	   public float[] keyframes;
	   public float[] curveData;

	   public Track(DataInputStream in)
	     throws Exception
	   {
	     this.frameLength = in.readShort();

	     // The stored count is of records, so a count of 3 allocates 33 floats.
	     this.keyframes = new float[in.readShort() * 11];
	     int byteCount = this.keyframes.length * 4;
	     // Each float counts 4 bytes toward the owner's memorySize and the CommandPool
	     // reservation; release() returns the total in one call.
	     Animation.this.memorySize += byteCount;
	     CommandPool.reserve(byteCount);
	     for (int i = 0; i < this.keyframes.length; i++){
	       this.keyframes[i] = in.readFloat();
	     }
	     // The curve length is a raw float count, addressed through the curve offset stored in
	     // each record.
	     this.curveData = new float[in.readShort()];
	     byteCount = this.curveData.length * 4;
	     Animation.this.memorySize += byteCount;
	     CommandPool.reserve(byteCount);
	     for (int i = 0; i < this.curveData.length; i++)
	       this.curveData[i] = in.readFloat();
	   }

	   /**
	    * Returns the offset of the last record whose start frame is at most keyFrame, assuming
	    * records are sorted by start frame. With starts 0, 5 and 9, keyFrame 7 stops at offset 22
	    * and returns 11, while keyFrame 12 runs off the end and returns 22. An empty track, or a
	    * keyFrame before the first start, yields -11, which callers treat as nothing to draw.
	    */
	   public int findKeyIndex(int keyFrame)
	   {
	     int i;
	     for (i = 0; i < this.keyframes.length; i += 11)
	     {
	       if (this.keyframes[i] == keyFrame)
	         return i;
	       if (this.keyframes[i] > keyFrame)
	         return i - 11;
	     }
	     return i - 11;
	   }
	 }
	/**
	 * Scratch result of resolveBinding and resolveBindingByName. Every lookup overwrites it,
	 * including lookups made by nested draws, so callers read it right after resolving.
	 */
	private PartMapping currentBinding;
	
	
	private int memorySize;
	
	private String[] animationNames;
	
	private String[] imageNames;
	
	private Animation.Part[] parts;
	
	/**
	 * Frame count stamped by load(); isExpired compares against it.
	 */
	private int lastUsedTime;
	
	private String resourceName;

	/**
	 * Parses the resource: an int header that must equal 140, then animation names, image names
	 * and parts. Each animation name adds 44 plus two bytes per char to the memory estimate, so a
	 * 5-char name adds 54. A read error or a bad header closes the stream and surfaces as
	 * EngineException code 1.
	 */
	private Animation(String name)
	  {
	    currentBinding = new PartMapping();
	    DataInputStream in = null;
	    try
	    {
	      in =
	        new DataInputStream(
	        AdaResource.getResourceContent(name));
	      if (in.readInt() != 140) {
	        throw new RuntimeException();
	      }

	      this.animationNames = new String[in.readShort()];
	      for (int i = 0; i < this.animationNames.length; i++)
	      {
	        this.animationNames[i] = in.readUTF();
	        int byteCount = 
	          44 + this.animationNames[i].length() * 2;
	        this.memorySize += byteCount;
	        CommandPool.reserve(byteCount);
	      }
	      
	      this.imageNames = new String[in.readShort()];
	      for (int i = 0; i < this.imageNames.length; i++)
	        this.imageNames[i] = in.readUTF();
	      this.parts = new Animation.Part[in.readShort()];
	      for (int i = 0; i < this.parts.length; i++)
	        this.parts[i] = new Animation.Part(in);
	      // resourceName is set only after the whole file has parsed.
	      this.resourceName = name;
	      in.close();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace(System.out);
	      try { if (in != null) in.close(); } catch (Exception ignored) { }
	      throw new EngineException(1, "Don't load animation " + name);
	    }
	}
	
	 /**
	  * Returns the cached instance when there is one, otherwise parses and caches a new one.
	  * Either way it stamps the current frame count, so isExpired stays false for this frame.
	  */
	 public static Animation load(String name) {
	     Animation animation = (Animation)cache.get(name);
	     if (animation == null) {
	       animation = new Animation(name);
	       animation.lastUsedTime = GameManager.getFrameCount();
	       cache.put(animation);
	     } else {
	       animation.lastUsedTime = GameManager.getFrameCount();
	     }
	     return animation;
	   }
	 
	 /**
	  * With enable true at depth 0 it switches to additive blending (source alpha, one); with
	  * enable false at depth 1 it restores standard alpha blending. Nested calls only move the
	  * counter, so calls must come in pairs, as drawPart makes them around each blended part.
	  */
	 private static void setBlend(AdaEGL11 gl,
				boolean enable) {
			if (enable) {
				if (blendDepth == 0){
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				}
				blendDepth += 1;
			}else {
				if (blendDepth == 1){
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				}
				blendDepth -= 1;
			}

		}
	 /**
	  * Defaults the binding to name and index, then scans mappings for an entry whose name has the
	  * same hashCode. A mapping with the same index replaces both target and index, while a
	  * mapping with a negative index replaces only the target and keeps the index. The first entry
	  * meeting either case wins; same-name entries with another non-negative index are skipped.
	  */
	 private void resolveBinding(String name, int index,
				ObjectList mappings) {
			this.currentBinding.target = name;
			this.currentBinding.targetIndex = index;
			if ((mappings == null) || (mappings.size() < 1))
				return;
			for (int i = 0; i < mappings.size(); i++) {
				PartMapping mapping = (PartMapping) mappings
						.get(i);
				if (name.hashCode() != mapping.name.hashCode())
					continue;
				if (index == mapping.index) {
					this.currentBinding.target = mapping.target;
					this.currentBinding.targetIndex = mapping.targetIndex;
					break;
				}
				if (mapping.index < 0) {
					this.currentBinding.target = mapping.target;
					break;
				}
			}
		}
	 /**
	  * Uses the same name matching as resolveBinding, but sets only the target; targetIndex keeps
	  * whatever the last lookup wrote.
	  */
	 private void resolveBindingByName(String name,
				ObjectList mappings) {
			this.currentBinding.target = name;
			if ((mappings == null) || (mappings.size() < 1))
				return;

			for (int i = 0; i < mappings.size(); i++) {
				PartMapping mapping = (PartMapping) mappings
						.get(i);
				if (name.hashCode() != mapping.name.hashCode())
					continue;
				this.currentBinding.target = mapping.target;
				break;
			}
		}
	 
	 /**
	  * Visits every record regardless of frame. A negative type draws part value of a nested
	  * animation. Zero draws this animation's part value. A positive type only looks up the layer
	  * drawer.
	  */
	 private void runTimeline(float[] keyframes, ObjectList mappings)
	 {
	   for (int i = 0; i < keyframes.length; i += 11)
	   {
	     // Offset 1 is the type and offset 2 the part or layer index; a negative index skips the
	     // record.
	     int type = (int)keyframes[(i + 1)];
	     int value = (int)keyframes[(i + 2)];
	     if (value < 0)
	       continue;
	     if (type <= 0)
	     {

	       if (type < 0)
	       {
	         resolveBinding(this.animationNames[(-type - 1)], value, mappings);
	         load(this.currentBinding.target).drawFrame(this.currentBinding.targetIndex, mappings);
	       }
	       else
	       {
	         drawFrame(value, mappings);
	       }
	     }
	     else {
	       resolveBindingByName(this.imageNames[(type - 1)], mappings);
	       LayerDrawer.lookup(this.currentBinding.target);
	     }
	   }
	 }

	 public static void clearCache()
	   {
	     cache.clear();
	   }

	 @Override
	 public int getMemorySize() {
	     return memorySize;
	   }

	   public int getPartLength(int part)
	   {
	     return parts[part].frameCount;
	   }

	 /**
	  * Runs runTimeline over every track of the chosen part, or of every part when partIndex is
	  * -1. It gets no GL state, so it only walks records and loads each nested animation it
	  * reaches, which also stamps their use time.
	  */
	 public void drawFrame(int partIndex, ObjectList mappings) {
	     for (int i = 0; i < this.parts.length; i++) {
	       if ((partIndex == i) || (partIndex == -1))
	         for (int j = 0; j < this.parts[i].tracks.length; j++) {
	           Animation.Track[] group = this.parts[i].tracks[j];
	           for (int k = 0; k < group.length; k++) {
	             runTimeline(group[k].keyframes, mappings);
	           }
	         }
	     }
	   }

	 /**
	  * A matrix is pushed only when there is an offset or a transform, so the push stays paired
	  * with the pop below. Transform 2 flips both axes, 6 flips y only and 4 flips x only; any
	  * other value just translates.
	  */
	 public void drawTransformed(AdaEGL11 gl,
				int partIndex, int trackIndex, int keyFrame, int x,
				int y, int transform, ObjectList mappings) {
			boolean transformed;
			if ((x != 0) || (y != 0) || (transform != 0)) {
				transformed = true;
			} else
				transformed = false;
			if (transformed) {
				gl.pushMatrix();
				gl.translate(x, y, 0);
				switch (transform) {
				case 2:
					gl.scale(-1, -1, 1);
					break;
				case 6:
					gl.scale(1, -1, 1);
					break;
				case 4:
					gl.scale(-1, 1, 1);
					break;
				}
			}
			drawPart(gl, partIndex, trackIndex, keyFrame,
					mappings);
			if (transformed)
				gl.popMatrix();
		}

		/**
		 * Works like drawTransformed without the translation; transform 0 draws directly with no
		 * matrix push.
		 */
		public void drawMirrored(AdaEGL11 gl,
				int partIndex, int trackIndex, int keyFrame, int transform,
				ObjectList mappings) {
			boolean transformed;
			if (transform != 0) {
				transformed = true;
			} else {
				transformed = false;
			}
			if (transformed) {
				gl.pushMatrix();
				switch (transform) {
				case 2:
					gl.scale(-1, -1, 1);
					break;
				case 6:
					gl.scale(1, -1, 1);
					break;
				case 4:
					gl.scale(-1, 1, 1);
					break;
				}
			}
			drawPart(gl, partIndex, trackIndex, keyFrame,
					mappings);
			if (transformed) {
				gl.popMatrix();
			}

		}

		/**
		 * Draws one part at keyFrame, visiting groups in order and the tracks inside a group from
		 * last to first; trackIndex -1 selects every group. The blend flag brackets the whole
		 * part, so nested parts drawn inside see a raised blendDepth.
		 */
		public void drawPart(AdaEGL11 gl, int partIndex,
				int trackIndex, int keyFrame, ObjectList mappings) {
			if (parts[partIndex].blendEnabled){
				setBlend(gl, true);
			}
			for (int j = 0; j < parts[partIndex].tracks.length; j++)
				if ((trackIndex == -1) || (j == trackIndex)) {

					Animation.Track[] group = parts[partIndex].tracks[j];
					for (int k = group.length - 1; k >= 0; k--) {
						Animation.Track track = group[k];
						int frame;
						int frameLength = track.frameLength;
						// The track is frameLength frames long. Looping wraps and
						// non-looping clamps: with frameLength 8, keyFrame 19 becomes 3 when looping
						// and 7 otherwise.
						if ((parts[partIndex].looping) && (frameLength > 1))
							frame = keyFrame % frameLength;
						else {
							frame = Math.min(keyFrame, frameLength - 1);
						}
						// A result of -11 means the frame lies before the track's first record, so
						// this track draws nothing.
						int keyIndex = track.findKeyIndex(frame);
						if (keyIndex >= 0) {
							float[] keyframes = track.keyframes;
							// Record layout: 0 start frame, 1 type, 2 part or layer index, 3-4
							// position, 5-6 scale, 7 angle, 8 opacity, 9 frame offset, 10 curve
							// offset or a negative value for none.
							int startFrame = (int) keyframes[(keyIndex + 0)];
							int type = (int) keyframes[(keyIndex + 1 )];
							int value = (int) keyframes[(keyIndex + 2 )];
							if(value < 0){
								continue;
							}
							float x = keyframes[(keyIndex + 3)];
							float y  = keyframes[(keyIndex + 4)];
							float scale_w = keyframes[(keyIndex + 5)];
							float scale_h = keyframes[(keyIndex + 6)];
							float angle = keyframes[(keyIndex + 7)];
							float opacity = keyframes[(keyIndex + 8)];
							int frameOffset = (int) keyframes[(keyIndex + 10 - 1)];
							int curveIndex = (int) keyframes[(keyIndex + 11 - 1)];
							// Frames since the record began; this is the time value for the curve
							// terms below.
							int elapsed = frame - startFrame;

                            // Offset 10 points at 12 curve floats: a linear and a quadratic term
                            // for x, y, scale_w, scale_h, angle and opacity. With elapsed 4, x gains
                            // 4*1.5 = 6 for a linear 1.5, and 8*0.25 = 2 for a quadratic 0.25.
                            if(curveIndex >= 0) {
                                // linear and quadratic curve terms for each animated value
                                float halfElapsedSquared = elapsed * elapsed * 0.5F;
                                float curveData[] = track.curveData;
                                if (curveData[(curveIndex + 0)] != 0){
                                    x = x+elapsed*curveData[(curveIndex + 0 )];
                                }

                                if(curveData[(curveIndex + 1 )] != 0){
                                    x = x+halfElapsedSquared*curveData[(curveIndex + 1)];
                                }

                                if(curveData[(curveIndex + 2)] != 0){
                                    y = y+  elapsed*curveData[(curveIndex + 2)];
                                }

                                if(curveData[(curveIndex + 3)] != 0){
                                    y = y+ halfElapsedSquared*curveData[(curveIndex + 3)];
                                }

                                if(curveData[(curveIndex + 4)] != 0){
                                    scale_w = scale_w+  elapsed*curveData[(curveIndex + 4)];
                                }

                                if(curveData[(curveIndex + 5)] != 0){
                                    scale_w = scale_w+  halfElapsedSquared*curveData[(curveIndex + 5)];
                                }

                                if(curveData[(curveIndex + 6)] != 0){
                                    scale_h = scale_h+  elapsed*curveData[(curveIndex + 6)];
                                }

                                if(curveData[(curveIndex + 7)] != 0){
                                    scale_h = scale_h+  halfElapsedSquared*curveData[(curveIndex + 7)];
                                }

                                if(curveData[(curveIndex + 8)] != 0){
                                    angle = angle+  elapsed*curveData[(curveIndex + 8)];
                                }

                                if(curveData[(curveIndex + 9)] != 0){
                                    angle = angle+  halfElapsedSquared*curveData[(curveIndex + 9)];
                                }

                                if(curveData[(curveIndex + 10)] != 0){
                                    opacity = opacity+  elapsed*curveData[(curveIndex + 10)];
                                }

                                if(curveData[(curveIndex + 11)] != 0){
                                    opacity = opacity+  halfElapsedSquared*curveData[(curveIndex + 11)];
                                }

                            }

							// Each push here is matched by the pop at the end of this record's
							// drawing.
							gl.pushMatrix();
							float red = 0;
							float green = 0;
							float blue = 0;
							float alpha = 0;
							// The current color is saved and its alpha multiplied by opacity, then
							// restored after drawing, so at opacity 0.5 an alpha of 0.8 becomes
							// 0.4. The saved values are filled and restored only when opacity
							// differs from 1.
							if (opacity != 1) {
								float[] tmpColor = gl.getColor();
								red = tmpColor[0];
								green = tmpColor[1];
								blue = tmpColor[2];
								alpha = tmpColor[3];
								gl.glColor4f(red, green, blue, alpha
										* opacity);
							}
							if ((x != 0) || (y != 0)) {
								gl.translate(x, y, 0);
							}
							if (angle != 0) {
								gl.rotate(angle, 0, 0, 1);
							}
							if ((scale_w != 1) || (scale_h != 1)) {
								// The z scale is 0, which flattens depth.
								gl.scale(scale_w, scale_h, 0);
							}
							if (type <= 0) {
								// For non-looping parts the nested timeline uses the unclamped
								// keyFrame, so it keeps advancing after this track ends. With
								// frameLength 8, keyFrame 19, startFrame 4 and offset 0, subFrame
								// is 15 rather than 3.
								if (!parts[partIndex].looping || frameLength <= 1) {
									frame = keyFrame;
								}
								Animation animation;
								int subFrame;
								if(type < 0) {
                                    // The target animation and part index are captured before the
                                    // recursive drawPart, which reuses currentBinding.
                                    resolveBinding(animationNames[-type - 1], value, mappings);
                                    animation = load(currentBinding.target);
                                    value = currentBinding.targetIndex;
                                    subFrame = frame - startFrame + frameOffset;
                                }else {
                                   subFrame = frame - startFrame + frameOffset;
                                   animation = this;
                                }

								animation.drawPart(gl, value, -1,
										subFrame, mappings);
							} else {
								// An image layer passes its value through the mappings and uses
								// the mapped index for the drawer.
								resolveBinding(imageNames[type - 1], value,
										mappings);
								LayerDrawer.lookup(currentBinding.target).draw(gl,
										currentBinding.targetIndex);
							}
							if (opacity != 1)
								gl.glColor4f(red, green, blue, alpha);
							gl.popMatrix();
						}
					}
				}
			if (parts[partIndex].blendEnabled)
				setBlend(gl, false);
		}

	 /**
	  * Pushes into sink the sound shorts that fire on keyFrame in this part. It first recurses
	  * into every nested part record active at that frame, using the same wrap, clamp and offset
	  * rules as drawPart. Image records are ignored, and the parameter sink, not the static field,
	  * receives the values.
	  */
	 public void collectEvents(EventSink sink,
				int partIndex, int keyFrame) {
         for (int j = 0; j < parts[partIndex].tracks.length; j++) {
             Track[] group = parts[partIndex].tracks[j];
             for (int k = group.length - 1; k >= 0; k--) {
                 Track track = group[k];
                 int frame;
                 int frameLength = track.frameLength;
                 if ((parts[partIndex].looping) && (frameLength > 1))
                     frame = keyFrame % frameLength;
                 else {
                     frame = Math.min(keyFrame, frameLength - 1);
                 }
                 int keyIndex = track.findKeyIndex(frame);
                 if (keyIndex >= 0) {
                     float[] keyframes = track.keyframes;
                     int startFrame = (int) keyframes[(keyIndex + 0)];
                     int type = (int) keyframes[(keyIndex + 1)];
                     int value = (int) keyframes[(keyIndex + 2)];
                     if(value < 0){
                         continue;
                     }
                     int frameOffset  = (int) keyframes[(keyIndex + 10-1 )] ;
                     if (type <= 0) {
                         Animation animation;
                         if (type == 0) {
                             animation = this;
                         } else {
                             animation = load(animationNames[(-type - 1)]);
                         }

                         if (!parts[partIndex].looping || frameLength <= 1){
                             frame = keyFrame;
                         }
                         animation.collectEvents(sink, value, frame - startFrame + frameOffset);


                     }
                 }

             }
         }
         // entries: frame in the high bits, record count in the low 6 bits, then 5 shorts per record
         short[] sounds = this.parts[partIndex].sounds;
         // Entries are scanned in order and the scan stops at the first entry past keyFrame, so
         // entries must be sorted by frame. The frame is the top 6 bits and the count the low 6
         // bits. An entry for frame 3 with 2 records is 3074, and its 10 following shorts are all
         // pushed when keyFrame is 3. Any other entry is skipped by count*5+1.
         int idx = 0;
         while (idx < sounds.length) {
             short entry = sounds[idx];
             int entryFrame =  (entry & 0xFFFF) >>> 10;
             int count = entry & 0x3F;
             if(entryFrame > keyFrame){
                 break;
             }
             if (entryFrame != keyFrame) {
                 idx = idx + count * 5 + 1;
                 continue;
             }
             for (int i = 0; i < count * 5; i++) {
                 sink.add(sounds[(1 + (idx + i))]);
             }
             break;
         }

	 }
	 /**
	  * Pushes into sink the event shorts that fire on frame in this part. When collectFlag is true
	  * it first visits parts of nested records (type 0 or negative) active at frame. The nested
	  * calls pass false, so only one level of nesting contributes, and those parts add only their
	  * own events.
	  */
	 public void collectFilteredEvents(EventSink sink, int partIndex, int frame, boolean collectFlag) {
	     for (int i = 0; i < parts[partIndex].tracks.length; i++) { //collect anim tracks
	         Track[] group = this.parts[partIndex].tracks[i];
	         for (int k = group.length - 1; k >= 0; k--) {
	             Track track = group[k];
	             int keyCount = track.frameLength;
	             int aniIdx, keyIdx;
	             if(this.parts[partIndex].looping && keyCount > 1){
	                 keyIdx = frame % keyCount;
	             }else {
	                 keyIdx = Math.min(frame, keyCount - 1);
	             }

	             int dataIdx = track.findKeyIndex(keyIdx);
	             if(dataIdx < 0){
	                 continue;
	             }

	             float[] data = track.keyframes ;
	             int startFrame = (int)data[dataIdx + 0];
	             aniIdx = (int)data[dataIdx + 1];

	             int aniPart = (int)data[dataIdx + 2];
	             if (aniPart < 0){
	                 continue;
	             }

	             int frameOffset = (int)data[dataIdx + 9];
	             if (aniIdx > 0 || !collectFlag) continue; // nested animations only, and only when the flag asks for it
	             Animation ani = aniIdx == 0 ? this : load(animationNames[-aniIdx - 1]);
	             if(!this.parts[partIndex].looping || keyCount <= 1){
	                 keyIdx = frame;
	             }

	             ani.collectFilteredEvents(sink, aniPart, keyIdx - startFrame + frameOffset, false);
	         }
	     }
	     // Each event entry holds its frame above the low 6 bits and a count in those bits,
	     // followed by that many event shorts, so entry 131 means frame 2 with 3 events. As with
	     // sounds, entries must be sorted, since a later frame ends the scan.
	     short[] evs =  this.parts[partIndex].events;
	     int entryFrame;
	     int count;
	     for(int idx = 0; idx < evs.length; idx += count + 1){ // collect events
	         entryFrame = evs[idx];
	         count = entryFrame & 0x3F;
             if((entryFrame >>>= 6) > frame){
                 break;
             }else if (entryFrame != frame){
                 continue;
             }
             for(int k = 0; k < count; k++){
                 sink.add(evs[(idx + k + 1)]);
             }
             break;
	     }
	 }

	 @Override
	 public boolean isExpired()
	   {
	     // True once GameManager.getFrameCount() has moved past the last load() of this instance.
	     return this.lastUsedTime < GameManager.getFrameCount();
	   }

	  public boolean isLooping(int partIndex) {
	     return this.parts[partIndex].looping;
	   }

	   /**
	    * Drops the parsed data and returns the whole reservation to CommandPool. Zeroing
	    * memorySize means a second release returns nothing more. Draw and query methods must not
	    * be called afterwards, because parts is null.
	    */
	   @Override
	   public void release()
	   {
	     this.imageNames = null;
	     this.animationNames = null;
	     this.parts = null;
	     CommandPool.release(this.memorySize);
	     this.memorySize = 0;
	   }

	   /**
	    * Copies the part's four tint shorts into the shared tempColor and returns it; callers must
	    * copy the values before the next call.
	    */
	   public int[] getTint(int part)
	   {
	     short[] colors = this.parts[part].colors;
	     tempColor[0] = colors[0];
	     tempColor[1] = colors[1];
	     tempColor[2] = colors[2];
	     tempColor[3] = colors[3];
	     return tempColor;
	   }

	   public int getPartCount() {
	     return this.parts.length;
	   }

	/**
	 * Compares the stored resource name with other, so the result is true only when other is a
	 * String equal to that name.
	 */
	@Override
	public boolean equals(Object other) {
		return resourceName.equals(other);
	}
}
