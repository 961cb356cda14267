package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.EventSink;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.ResourceCache;
import extend.PartMapping;

import java.io.DataInputStream;

/**
 * Cached animation resource. It holds named parts, each made of track groups whose keyframe
 * records place images, parts of this animation, or parts of other animations.
 */
public class Animation implements Cacheable {
	public static int blendDepth;
	private static ResourceCache cache;
	static {

        Animation.cache = new ResourceCache(524288, 1048576);

        CommandPool.register(Animation.cache);
	}
	
	public static ObjectList objectPool = new ObjectList();
	public static EventSink sink = new EventSink();
	public static int[] tempColor = new int[4];
	public static int[] tempIndices = new int[10];
	 
	 /**
	  * Fields are filled in stream order by the constructor below. The binary layout depends on
	  * that order.
	  */
	 private final class Part {
	   public Animation.Track[][] tracks;
	   public short[] colors = new short[4];
	   public boolean looping;
	   public int frameCount;
	   public short[] events;
	   public short[] sounds;
	   public boolean blendEnabled;


	   /**
	    * Reads the track group count, then each group's track count and its tracks. After that
	    * come 4 color shorts, the looping flag, the frame count, the counted event shorts, the
	    * counted sound shorts and the blend flag. Counts are signed shorts.
	    */
	   public Part(DataInputStream paramDataInputStream)
	     throws Exception
	   {
	     int i = paramDataInputStream.readShort();
	     this.tracks = new Animation.Track[i][];
	     for (int j = 0; j < i; j++)
	     {
	       this.tracks[j] = new Animation.Track[paramDataInputStream.readShort()];
	       for (int k = 0; k < this.tracks[j].length; k++)
	         this.tracks[j][k] = new Animation.Track(paramDataInputStream);
	     }
	     for (int m = 0; m < 4; m++)
	       this.colors[m] = paramDataInputStream.readShort();

	     this.looping = paramDataInputStream.readBoolean();
	     this.frameCount = paramDataInputStream.readShort();

	     int i1 = paramDataInputStream.readShort();
	     this.events = new short[i1];

	     for (int i2 = 0; i2 < i1; i2++)
	       this.events[i2] = paramDataInputStream.readShort();
	     int i3 = paramDataInputStream.readShort();
	     this.sounds = new short[i3];
	     for (int i4 = 0; i4 < i3; i4++)
	       this.sounds[i4] = paramDataInputStream.readShort();
	     this.blendEnabled = paramDataInputStream.readBoolean();
	   }
	 }

	 // Keyframes are stored as records of 11 floats each.
	 private final class Track
	 {
	   public int channel;
	   public float[] keyframes;
	   public float[] curveData;

	   /**
	    * Each float read adds 4 bytes to memorySize and reserves the same amount in CommandPool.
	    * release() returns the total.
	    */
	   public Track(DataInputStream paramDataInputStream)
	     throws Exception
	   {
	     this.channel = paramDataInputStream.readShort();

	     this.keyframes = new float[paramDataInputStream.readShort() * 11];
	     int byteCount = this.keyframes.length * 4;
	     Animation.this.memorySize += byteCount;
	     CommandPool.reserve(byteCount);
	     for (int i = 0; i < this.keyframes.length; i++){
	       this.keyframes[i] = paramDataInputStream.readFloat();
	     }
	     this.curveData = new float[paramDataInputStream.readShort()];
	     byteCount = this.curveData.length * 4;
	     Animation.this.memorySize += byteCount;
	     CommandPool.reserve(byteCount);
	     for (int i = 0; i < this.curveData.length; i++)
	       this.curveData[i] = paramDataInputStream.readFloat();
	   }

	   /**
	    * Scans record start frames and assumes they ascend. It returns the offset of the record
	    * starting at keyFrame, or of the last record starting before it. It returns -11 when the
	    * first record starts later or there are no records. With starts 0, 5, 9, a keyFrame of 7
	    * gives 11 and 12 gives 22.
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
	private PartMapping currentBinding;
	
	
	private int memorySize;
	
	private String[] animationNames;
	
	private String[] imageNames;
	
	private Animation.Part[] parts;
	
	private int lastUsedTime;
	
	private String resourceName;

	/**
	 * Any read or format failure becomes EngineException(1, ...). A partly built instance is never
	 * returned.
	 */
	private Animation(String paramString)
	  {
	    currentBinding = new PartMapping();
	    DataInputStream localDataInputStream = null;
	    try
	    {
	      localDataInputStream =
	        new DataInputStream(
	        AdaResource.getResourceContent(paramString));
	      // The stream must start with the int 140, or loading fails.
	      if (localDataInputStream.readInt() != 140) {
	        throw new RuntimeException();
	      }

	      this.animationNames = new String[localDataInputStream.readShort()];
	      for (int i = 0; i < this.animationNames.length; i++)
	      {
	        this.animationNames[i] = localDataInputStream.readUTF();
	        int byteCount = 
	          44 + this.animationNames[i].length() * 2;
	        this.memorySize += byteCount;
	        CommandPool.reserve(byteCount);
	      }
	      
	      this.imageNames = new String[localDataInputStream.readShort()];
	      for (int i = 0; i < this.imageNames.length; i++)
	        this.imageNames[i] = localDataInputStream.readUTF();
	      this.parts = new Animation.Part[localDataInputStream.readShort()];
	      for (int i = 0; i < this.parts.length; i++)
	        this.parts[i] = new Animation.Part(localDataInputStream);
	      // Set only after a full parse. equals() relies on it.
	      this.resourceName = paramString;
	      localDataInputStream.close();
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace(System.out);
	      try { if (localDataInputStream != null) localDataInputStream.close(); } catch (Exception ignored) { }
	      throw new EngineException(1, "Don't load animation " + paramString);
	    }
	}
	
	 /**
	  * Returns the cached instance for this name, or parses and caches a new one. Either way the
	  * use time is refreshed, which keeps it from expiring this tick.
	  */
	 public static Animation load(String paramString) {
	     Animation localAnimator = (Animation)cache.get(paramString);
	     if (localAnimator == null) {
	       localAnimator = new Animation(paramString);
	       localAnimator.lastUsedTime = GameManager.getActiveCount();
	       cache.put(localAnimator);
	     } else {
	       localAnimator.lastUsedTime = GameManager.getActiveCount();
	     }
	     return localAnimator;
	   }
	 
	 /**
	  * Calls nest through blendDepth. Additive blending is switched on only at the outermost
	  * entry, and normal alpha blending is restored only when that outermost level exits. Calls
	  * must come in true/false pairs.
	  */
	 private static void setBlend(AdaEGL11 paramGLInstance,
				boolean paramBoolean) {
			if (paramBoolean) {
				if (blendDepth == 0){
					// GL_SRC_ALPHA, GL_ONE
					paramGLInstance.glBlendFunc(770, 1);
				}
				blendDepth += 1;
			}else {
				if (blendDepth == 1){
					// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
					paramGLInstance.glBlendFunc(770, 771);
				}
				blendDepth -= 1;
			}

		}
	 /**
	  * Defaults to the identity mapping (name, index). Entries are matched by name hash code, and
	  * the first hit in list order wins. An exact index match replaces both target and index. An
	  * entry with a negative index replaces only the target. Any other index keeps searching.
	  */
	 private void resolveBinding(String name, int index,
				ObjectList axis) {
			this.currentBinding.target = name;
			this.currentBinding.targetIndex = index;
			if ((axis == null) || (axis.size() < 1))
				return;
			for (int i = 0; i < axis.size(); i++) {
				PartMapping mapping = (PartMapping) axis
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
	  * Like resolveBinding, but only the target name is remapped. targetIndex keeps its previous
	  * value.
	  */
	 private void resolveBindingByName(String name,
				ObjectList axis) {
			this.currentBinding.target = name;
			if ((axis == null) || (axis.size() < 1))
				return;

			for (int i = 0; i < axis.size(); i++) {
				PartMapping mapping = (PartMapping) axis
						.get(i);
				if (name.hashCode() != mapping.name.hashCode())
					continue;
				this.currentBinding.target = mapping.target;
				break;
			}
		}
	 
	 /**
	  * Visits every record regardless of frame. A negative type draws part k of a nested
	  * animation. Zero draws this animation's part k. A positive type only looks up the layer
	  * drawer.
	  */
	 private void runTimeline(float[] paramArrayOfFloat, ObjectList paramVector)
	 {
	   for (int i = 0; i < paramArrayOfFloat.length; i += 11)
	   {
	     int j = (int)paramArrayOfFloat[(i + 1)];
	     int k = (int)paramArrayOfFloat[(i + 2)];
	     if (k < 0)
	       continue;
	     if (j <= 0)
	     {

	       if (j < 0)
	       {
	         resolveBinding(this.animationNames[(-j - 1)], k, paramVector);
	         load(this.currentBinding.target).drawFrame(this.currentBinding.targetIndex, paramVector);
	       }
	       else
	       {
	         drawFrame(k, paramVector);
	       }
	     }
	     else {
	       resolveBindingByName(this.imageNames[(j - 1)], paramVector);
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

	   public int getPartLength(int i)
	   {
	     return parts[i].frameCount;
	   }

	 /**
	  * -1 selects every part.
	  */
	 public void drawFrame(int paramInt, ObjectList paramVector) {
	     for (int i = 0; i < this.parts.length; i++) {
	       if ((paramInt == i) || (paramInt == -1))
	         for (int j = 0; j < this.parts[i].tracks.length; j++) {
	           Animation.Track[] arrayOfTrack = this.parts[i].tracks[j];
	           for (int k = 0; k < arrayOfTrack.length; k++) {
	             Animation.Track localTrack = arrayOfTrack[k];
	             runTimeline(localTrack.keyframes, paramVector);
	           }
	         }
	     }
	   }

	 /**
	  * The matrix is pushed and popped only when there is an offset or transform to apply.
	  */
	 public void drawTransformed(AdaEGL11 gl_instance,
				int partIndex, int trackIndex, int keyFrame, int x,
				int y, int transform, ObjectList axis) {
			boolean flag;
			if ((x != 0) || (y != 0) || (transform != 0)) {
				flag = true;
			} else
				flag = false;
			if (flag) {
				gl_instance.pushMatrix();
				gl_instance.translate(x, y, 0);
				// 2 flips both axes, 6 flips y, 4 flips x. Other codes only translate.
				switch (transform) {
				case 2:
					gl_instance.scale(-1, -1, 1);
					break;
				case 6:
					gl_instance.scale(1, -1, 1);
					break;
				case 4:
					gl_instance.scale(-1, 1, 1);
					break;
				}
			}
			drawPart(gl_instance, partIndex, trackIndex, keyFrame,
					axis);
			if (flag)
				gl_instance.popMatrix();
		}

		/**
		 * Same flips as drawTransformed, without a translation.
		 */
		public void drawMirrored(AdaEGL11 gl_instance,
				int partIndex, int trackIndex, int keyFrame, int transform,
				ObjectList axis) {
			boolean i;
			if (transform != 0) {
				i = true;
			} else {
				i = false;
			}
			if (i) {
				gl_instance.pushMatrix();
				switch (transform) {
				case 2:
					gl_instance.scale(-1, -1, 1);
					break;
				case 6:
					gl_instance.scale(1, -1, 1);
					break;
				case 4:
					gl_instance.scale(-1, 1, 1);
					break;
				}
			}
			drawPart(gl_instance, partIndex, trackIndex, keyFrame,
					axis);
			if (i) {
				gl_instance.popMatrix();
			}

		}

		/**
		 * Draws one part at keyFrame. trackIndex -1 means all track groups. Blend state and color
		 * are restored on normal exit.
		 */
		public void drawPart(AdaEGL11 paramGLInstance, int partIndex,
				int trackIndex, int keyFrame, ObjectList paramVector) {
			if (parts[partIndex].blendEnabled){
				setBlend(paramGLInstance, true);
			}
			for (int j = 0; j < parts[partIndex].tracks.length; j++)
				if ((trackIndex == -1) || (j == trackIndex)) {

					Animation.Track[] arrayOfTrack = parts[partIndex].tracks[j];
					// Tracks run from last to first, so track 0 is drawn on top.
					for (int k = arrayOfTrack.length - 1; k >= 0; k--) {
						Animation.Track localTrack = arrayOfTrack[k];
						int m;
						int channel = localTrack.channel;
						// channel serves as the track's frame length. Looping wraps and
						// non-looping clamps: with channel 8, keyFrame 19 becomes 3 when looping
						// and 7 otherwise.
						if ((parts[partIndex].looping) && (channel > 1))
							m = keyFrame % channel;
						else {
							m = Math.min(keyFrame, channel - 1);
						}
						int keyIndex = localTrack.findKeyIndex(m);
						// -11 means the frame is before the first record, so nothing is drawn for
						// this track.
						if (keyIndex >= 0) {
							float[] arrayOfFloat = localTrack.keyframes;
							int startFrame = (int) arrayOfFloat[(keyIndex + 0)];
							int type = (int) arrayOfFloat[(keyIndex + 1 )];
							int value = (int) arrayOfFloat[(keyIndex + 2 )];
							if(value < 0){
								continue;
							}
							float x = arrayOfFloat[(keyIndex + 3)];
							float y  = arrayOfFloat[(keyIndex + 4)];
							float scale_w = arrayOfFloat[(keyIndex + 5)];
							float scale_h = arrayOfFloat[(keyIndex + 6)];
							float angle = arrayOfFloat[(keyIndex + 7)];
							float opacity = arrayOfFloat[(keyIndex + 8)];
							int reserved1 = (int) arrayOfFloat[(keyIndex + 10 - 1)];
							int reserved2 = (int) arrayOfFloat[(keyIndex + 11 - 1)];
							// Frames elapsed since the record's start frame drive the curve terms.
							int inc = m - startFrame;

                            // Offset 10 points at 12 curve floats: a linear and a quadratic term
                            // for x, y, scale_w, scale_h, angle and opacity. With inc 4, x gains
                            // 4*1.5 = 6 for a linear 1.5, and 8*0.25 = 2 for a quadratic 0.25.
                            if(reserved2 >= 0) {
                                // linear and quadratic curve terms for each animated value
                                float f6 = inc * inc * 0.5F;
                                float tmpCurveData[] = localTrack.curveData;
                                if (tmpCurveData[(reserved2 + 0)] != 0){
                                    x = x+inc*tmpCurveData[(reserved2 + 0 )];
                                }

                                if(tmpCurveData[(reserved2 + 1 )] != 0){
                                    x = x+f6*tmpCurveData[(reserved2 + 1)];
                                }

                                if(tmpCurveData[(reserved2 + 2)] != 0){
                                    y = y+  inc*tmpCurveData[(reserved2 + 2)];
                                }

                                if(tmpCurveData[(reserved2 + 3)] != 0){
                                    y = y+ f6*tmpCurveData[(reserved2 + 3)];
                                }

                                if(tmpCurveData[(reserved2 + 4)] != 0){
                                    scale_w = scale_w+  inc*tmpCurveData[(reserved2 + 4)];
                                }

                                if(tmpCurveData[(reserved2 + 5)] != 0){
                                    scale_w = scale_w+  f6*tmpCurveData[(reserved2 + 5)];
                                }

                                if(tmpCurveData[(reserved2 + 6)] != 0){
                                    scale_h = scale_h+  inc*tmpCurveData[(reserved2 + 6)];
                                }

                                if(tmpCurveData[(reserved2 + 7)] != 0){
                                    scale_h = scale_h+  f6*tmpCurveData[(reserved2 + 7)];
                                }

                                if(tmpCurveData[(reserved2 + 8)] != 0){
                                    angle = angle+  inc*tmpCurveData[(reserved2 + 8)];
                                }

                                if(tmpCurveData[(reserved2 + 9)] != 0){
                                    angle = angle+  f6*tmpCurveData[(reserved2 + 9)];
                                }

                                if(tmpCurveData[(reserved2 + 10)] != 0){
                                    opacity = opacity+  inc*tmpCurveData[(reserved2 + 10)];
                                }

                                if(tmpCurveData[(reserved2 + 11)] != 0){
                                    opacity = opacity+  f6*tmpCurveData[(reserved2 + 11)];
                                }

                            }

							paramGLInstance.pushMatrix();
							float f1 = 0;
							float f2 = 0;
							float f3 = 0;
							float f4 = 0;
							// Opacity multiplies the current alpha, so nested draws compound: 0.8
							// * 0.5 gives 0.4.
							if (opacity != 1) {
								float[] tmpColor = paramGLInstance.getColor();
								f1 = tmpColor[0];
								f2 = tmpColor[1];
								f3 = tmpColor[2];
								f4 = tmpColor[3];
								paramGLInstance.glColor4f(f1, f2, f3, f4
										* opacity);
							}
							// Applied as translate, then rotate, then scale, so geometry is scaled
							// first and translated last.
							if ((x != 0) || (y != 0)) {
								paramGLInstance.translate(x, y, 0);
							}
							if (angle != 0) {
								paramGLInstance.rotate(angle, 0, 0, 1);
							}
							if ((scale_w != 1) || (scale_h != 1)) {
								paramGLInstance.scale(scale_w, scale_h, 0);
							}
							if (type <= 0) {
								// Non-looping tracks pass the unclamped frame on. With startFrame
								// 4, offset 2 and keyFrame 10, the child draws frame 8.
								if (!parts[partIndex].looping || channel <= 1) {
									m = keyFrame;
								}
								Animation localAnimator;
								int subFrame;
								if(type < 0) {
                                    resolveBinding(animationNames[-type - 1], value, paramVector);
                                    localAnimator = load(currentBinding.target);
                                    // The binding is read before recursing, because the nested
                                    // drawPart may resolve a binding on this same instance.
                                    value = currentBinding.targetIndex;
                                    subFrame = m - startFrame + reserved1;
                                }else {
                                   subFrame = m - startFrame + reserved1;
                                   localAnimator = this;
                                }

								localAnimator.drawPart(paramGLInstance, value, -1,
										subFrame, paramVector);
							} else {
								resolveBinding(imageNames[type - 1], value,
										paramVector);
								LayerDrawer localLayerDrawer = LayerDrawer
										.lookup(currentBinding.target);
								localLayerDrawer.draw(paramGLInstance,
										currentBinding.targetIndex);
							}
							// The saved color is restored so sibling tracks are not dimmed by this
							// record.
							if (opacity != 1)
								paramGLInstance.glColor4f(f1, f2, f3, f4);
							paramGLInstance.popMatrix();
						}
					}
				}
			if (parts[partIndex].blendEnabled)
				setBlend(paramGLInstance, false);
		}

	 /**
	  * Recurses into nested and self parts the same way drawPart does, then appends the sound
	  * records for keyFrame.
	  */
	 public void collectEvents(EventSink paramNotificationEvent,
				int partIndex, int keyFrame) {
         for (int j = 0; j < parts[partIndex].tracks.length; j++) {
             Track[] arrayOfTrack = parts[partIndex].tracks[j];
             for (int k = arrayOfTrack.length - 1; k >= 0; k--) {
                 Track localTrack = arrayOfTrack[k];
                 int m;
                 int channel = localTrack.channel;
                 if ((parts[partIndex].looping) && (channel > 1))
                     m = keyFrame % channel;
                 else {
                     m = Math.min(keyFrame, channel - 1);
                 }
                 int keyIndex = localTrack.findKeyIndex(m);
                 if (keyIndex >= 0) {
                     float[] arrayOfFloat = localTrack.keyframes;
                     int startFrame = (int) arrayOfFloat[(keyIndex + 0)];
                     int type = (int) arrayOfFloat[(keyIndex + 1)];
                     int value = (int) arrayOfFloat[(keyIndex + 2)];
                     if(value < 0){
                         continue;
                     }
                     int k2  = (int) arrayOfFloat[(keyIndex + 10-1 )] ;
                     if (type <= 0) {
                         Animation localAnimator;
                         if (type == 0) {
                             localAnimator = this;
                         } else {
                             localAnimator = load(animationNames[(-type - 1)]);
                         }

                         if (!parts[partIndex].looping || channel <= 1){
                             m = keyFrame;
                         }
                         localAnimator.collectEvents(paramNotificationEvent, value, m - startFrame + k2);


                     }
                 }

             }
         }
         // entries: frame in the high bits, record count in the low 6 bits, then 5 shorts per record
         short[] arrayOfShort = this.parts[partIndex].sounds;
         int l = 0;
         // Entries are assumed sorted by frame. The scan stops at the first later frame.
         while (l < arrayOfShort.length) {
             short entry = arrayOfShort[l];
             int i =  (entry & 0xFFFF) >>> 10;
             int n = entry & 0x3F;
             if(i > keyFrame){
                 break;
             }
             // A skipped entry spans 1 + 5n shorts. A header of 3<<10 | 2 = 3074 is frame 3 with 2
             // records, so the next header sits 11 shorts on.
             if (i != keyFrame) {
                 l = l + n * 5 + 1;
                 continue;
             }
             for (int i1 = 0; i1 < n * 5; i1++) {
                 paramNotificationEvent.add(arrayOfShort[(1 + (l + i1))]);
             }
             break;
         }

	 }
	 /**
	  * Gathers event shorts for frame. Nested and self parts are visited only when collectFlag is
	  * set, and the recursive call passes false, so only one level is followed.
	  */
	 public void collectFilteredEvents(EventSink filter, int partIndex, int frame, boolean collectFlag) {
	     for (int i = 0; i < parts[partIndex].tracks.length; i++) { //collect anim tracks
	         Track[] ts = this.parts[partIndex].tracks[i];
	         for (int k = ts.length - 1; k >= 0; k--) {
	             Track track = ts[k];
	             int keyCount = track.channel;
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
	             // Image records carry no events.
	             if (aniIdx > 0 || !collectFlag) continue; // nested animations only, and only when the flag asks for it
	             Animation ani = aniIdx == 0 ? this : load(animationNames[-aniIdx - 1]);
	             if(!this.parts[partIndex].looping || keyCount <= 1){
	                 keyIdx = frame;
	             }

	             ani.collectFilteredEvents(filter, aniPart, keyIdx - startFrame + frameOffset, false);
	         }
	     }
	     short[] evs =  this.parts[partIndex].events;
	     int i;
	     int j;
	     // Each header holds the frame above bit 6 and the count in the low 6 bits, followed by
	     // one short per record. 5<<6 | 3 = 323 is frame 5 with 3 events, and the next header is 4
	     // shorts later.
	     for(int idx = 0; idx < evs.length; idx += j + 1){ // collect events
	         i = (int)evs[idx];
	         j = i & 0x3F;
             if((i >>>= 6) > frame){
                 break;
             }else if (i != frame){
                 continue;
             }
             for(int k = 0; k < j; k++){
                 filter.add(evs[(idx + k + 1)]);
             }
             break;
	     }
	 }

	 @Override
	 public boolean isExpired()
	   {
	     // True once GameManager.getActiveCount() has moved past the last load() of this instance.
	     return this.lastUsedTime < GameManager.getActiveCount();
	   }

	  public boolean isLooping(int partIndex) {
	     return this.parts[partIndex].looping;
	   }

	   @Override
	   public void release()
	   {
	     // After this the instance holds no data and must not be drawn. The reserved bytes go back
	     // to CommandPool exactly once, because memorySize is zeroed.
	     this.imageNames = null;
	     this.animationNames = null;
	     this.parts = null;
	     CommandPool.release(this.memorySize);
	     this.memorySize = 0;
	   }

	   /**
	    * Returns the shared static tempColor, which the next call overwrites. Callers must copy it
	    * before calling again.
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

	@Override
	public boolean equals(Object other) {
		// Compares the resource name with the argument, so an Animation equals the String it was
		// loaded from, not another Animation.
		return resourceName.equals(other);
	}
}
