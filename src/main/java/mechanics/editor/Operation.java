/*
 * Implements editor actions as command objects that each change a WorldEditor's list of selectable
 * objects through one apply method. Every entry in that list is a triplet of the placed object,
 * the constructor that made it and the arguments used, and most operations address entries by
 * their index in the list at the moment apply runs. Snapshot types (Transformation,
 * VisualOperation, LinkOperation, CustomOperation) read object state when they are constructed and
 * write it back when applied. Paired types (Destroyer and Reviver, ConstructorInvoker and its
 * inverse, the multi variants) share state: the second reads what the first recorded during its
 * own apply, so the first must be applied before the second. Failures surface as the unchecked
 * OperationFailedException.
 */
package mechanics.editor;

import game.WorldEditor;

import graphics.GFX;
import graphics.HPRI;
import graphics.Model;
import graphics.Tex;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.NullTuple;
import util.OwgEnum;
import util.Triplet;
import util.V3D;
import util.V3F;

public abstract class Operation {
	/**
	 * Nop keeps no state, so a single shared instance serves every caller that needs an operation
	 * that changes nothing.
	 */
	public static final Operation NO_OPERATION = new Nop();

	/**
	 * Applies its children in array order; if one throws, the rest are skipped and the ones
	 * already applied are not rolled back.
	 */
	public static class MacroOperation extends Operation {
		private Operation[] operations;

		public MacroOperation(Operation... operations) {
			this.operations = operations;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			for (Operation op : operations)
				op.apply(w);
		}
	}

	/**
	 * Deletes the objects at the given list indices and records everything Reviver needs to
	 * restore them; the three recording fields stay null until apply has run.
	 */
	public static class Destroyer extends Operation {
		private final Integer[] indicesToDelete;
		private ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> destroyedObjects;
		private int[] reinsertionIndices;
		private LinkOperation.LinkData[] restoreLinkData;

		public Destroyer(Integer[] selected) {
			indicesToDelete = selected;
			destroyedObjects = null;
			reinsertionIndices = null;
			restoreLinkData = null;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			// Collects each destroyed Linkable plus every object it links to, with duplicates
			// removed, so each affected object gets exactly one link snapshot and one
			// notification.
			HashSet<Linkable> affectedLinks = new HashSet<Linkable>();

			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = w.getSelectableObjects();
			destroyedObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>(indicesToDelete.length);
			for (int i = 0; i < indicesToDelete.length; ++i) {
				Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(indicesToDelete[i]);
				destroyedObjects.add(p);
				if (p.a instanceof Linkable) {
					affectedLinks.add((Linkable) p.a);
					for (Linkable l : ((Linkable) p.a).getLinks())
						affectedLinks.add(l);
				}
			}

			// Link snapshots are taken before any link is broken, so they record the indices as
			// they were before destruction; Reviver passes them back to the world on restore.
			Linkable[] set = new Linkable[affectedLinks.size()];
			affectedLinks.toArray(set);
			restoreLinkData = new LinkOperation.LinkData[set.length];
			for (int i = 0; i < set.length; ++i)
				restoreLinkData[i] = new LinkOperation.LinkData(set[i]);

			// sever all links of the destroyed objects before destroying them
			for (Triplet<Placeable, Constructor<?>, Object[]> p : destroyedObjects) {
				// Links are severed before destroy so that surviving objects no longer point at
				// the removed one.
				if (p.a instanceof Linkable)
					for (Linkable l : ((Linkable) p.a).getLinks())
						((Linkable) p.a).breakLink(l);

				p.a.destroy();
			}

			// notify every affected linkable that its links changed
			for (Linkable l : set)
				l.transformationChanged((byte) 32);

			// The world removes the objects and returns their reinsertion indices, kept here for
			// Reviver.
			reinsertionIndices = w.objectsDestroyed(destroyedObjects);
		}

		/**
		 * The getters assert that apply already ran; with assertions disabled they return null
		 * instead.
		 */
		public int[] getReinsertionIndices() {
			assert reinsertionIndices != null;
			return reinsertionIndices;
		}

		public LinkOperation.LinkData[] getRestoreLinkData() {
			assert restoreLinkData != null;
			return restoreLinkData;
		}

		public ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> getDestroyedObjects() {
			assert destroyedObjects != null;
			return destroyedObjects;
		}
	}

	/**
	 * Must only be applied after its companion Destroyer has applied, because it reads the
	 * objects, reinsertion indices and link snapshots that the Destroyer recorded.
	 */
	public static class Reviver extends Operation {
		private Destroyer companion;

		public Reviver(Destroyer companion) {
			this.companion = companion;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			for (Triplet<Placeable, Constructor<?>, Object[]> p : companion.getDestroyedObjects())
				p.a.revive();

			WorldEditor.me.objectsRevived(companion.getDestroyedObjects(), companion.getReinsertionIndices(), companion.getRestoreLinkData());
		}
	}

	public static class ConstructorInvoker extends Operation {
		/**
		 * Static counter shared by every invoker; each name-skipping apply consumes one value,
		 * giving DEFAULT_0, DEFAULT_1 and so on for the whole run.
		 */
		private static long DEFAULT_NAME_INDEX = 0;

		private Constructor<?> cons;
		private Object[] params;
		private Triplet<Placeable, Constructor<?>, Object[]> myObject;
		private boolean isComplete;
		/**
		 * Holds the value returned by the previous objectCreated call and is passed back on the
		 * next apply; it is -1 before the first apply.
		 */
		private int createdAtIndex;
		private boolean isQueuedOp;

		public ConstructorInvoker(Constructor<?> cons, Object[] params, boolean isQueuedOp) {
			this.cons = cons;
			this.params = params;
			this.isQueuedOp = isQueuedOp;
			isComplete = false;
			myObject = null;
			createdAtIndex = -1;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			apply(w, false);
		}

		public void apply(WorldEditor w, boolean canSkipNameGeneration) throws OperationFailedException {
			// A placement is the first, not yet completed apply whose first argument is a
			// position. For example, params {V3D, 2} with isQueuedOp false gives placement true,
			// and isComplete stays false until placementCompleted is called.
			boolean placement = !isComplete && params.length > 0 && params[0] instanceof V3D;

			try {
				// clone all non-primitive arguments to avoid destroying the original argument list
				// as some objects may modify their constructor arguments in their code
				Object[] clonedParams = new Object[params.length];

				for (int i = 0; i < params.length; ++i) {
					// These values are passed through uncopied, and null takes this branch too.
					if (params[i] == null || params[i] instanceof Number || params[i] instanceof Enum || params[i] instanceof OwgEnum || params[i] instanceof Boolean
							|| params[i] instanceof String || params[i] instanceof HPRI || params[i] instanceof NullTuple)
						clonedParams[i] = params[i];
					else if (params[i] instanceof V3D)
						clonedParams[i] = ((V3D) params[i]).clone();
					else if (params[i] instanceof V3F)
						clonedParams[i] = ((V3F) params[i]).clone();
					else if (params[i] instanceof float[])
						clonedParams[i] = ((float[]) params[i]).clone();
					else if (params[i] instanceof double[])
						clonedParams[i] = ((double[]) params[i]).clone();
					else if (params[i] instanceof byte[])
						clonedParams[i] = ((byte[]) params[i]).clone();
					else if (params[i] instanceof short[])
						clonedParams[i] = ((short[]) params[i]).clone();
					else if (params[i] instanceof int[])
						clonedParams[i] = ((int[]) params[i]).clone();
					else if (params[i] instanceof long[])
						clonedParams[i] = ((long[]) params[i]).clone();
					else if (params[i] instanceof boolean[])
						clonedParams[i] = ((boolean[]) params[i]).clone();
					else if (params[i] instanceof char[])
						clonedParams[i] = ((char[]) params[i]).clone();
					else if (params[i] instanceof Object[])
						clonedParams[i] = ((Object[]) params[i]).clone();
					else {
						// Reflection finds only a clone declared by the runtime class itself; if
						// it is missing or inaccessible, the error is logged and the original
						// object is shared with the constructor.
						try {
							clonedParams[i] = params[i].getClass().getDeclaredMethod("clone").invoke(params[i]);
						} catch (Exception e) {
							System.err.println("Cannot clone: " + params[i]);
							e.printStackTrace();
							clonedParams[i] = params[i];
						}
					}
				}

				// Any reflection failure, including an exception thrown inside the constructor, is
				// wrapped in an OperationFailedException by the outer catch.
				Object o = cons.newInstance(clonedParams);
				if (o instanceof Placeable) {
					// Stores the uncloned params, which placementCompleted may later update in
					// place.
					myObject = new Triplet<Placeable, Constructor<?>, Object[]>((Placeable) o, cons, params);

					// Skipping unique-name lookup uses the shared counter instead of asking the
					// world for a free name.
					if (canSkipNameGeneration)
						myObject.a.setName("DEFAULT_" + (DEFAULT_NAME_INDEX++));
					else
						myObject.a.setName(WorldEditor.me.getUniqueName(myObject.a, myObject.a.getDefaultName()));

					// A queued operation passes false as the second flag and never passes itself,
					// so only a direct placement registers this invoker to be completed later.
					createdAtIndex = w.objectCreated(myObject, !isQueuedOp, placement && !isQueuedOp ? this : null, createdAtIndex);

					// a non-queued placement is completed later through placementCompleted
					if (!placement || isQueuedOp)
						isComplete = true;
					return;
				} else
					throw new IllegalArgumentException("The created object is not a Placeable...");
			} catch (Exception err) {
				throw new OperationFailedException(err);
			}
		}

		/**
		 * Writes the final position into the stored first argument, so any later apply constructs
		 * the object at that spot; completion is flagged even if the first argument is not a
		 * position.
		 */
		public void placementCompleted(V3D placement) {
			if (params[0] instanceof V3D)
				((V3D) params[0]).set(placement);

			isComplete = true;
		}

		public boolean isComplete() {
			return isComplete;
		}

		/**
		 * Queries the created object. Returns null if no object has been created yet or the reference was deleted
		 * @param delete flag controlling whether this method destroys the internal reference. If set to true, it should only be used for
		 * performing an inverse operation
		 * @return the reference to the created object
		 */
		public Triplet<Placeable, Constructor<?>, Object[]> getCreatedObject(boolean delete) {
			// With delete true, the caller takes the only reference and a second call returns null
			// until apply runs again.
			Triplet<Placeable, Constructor<?>, Object[]> val = myObject;
			if (delete)
				myObject = null;
			return val;
		}

		/**
		 * Returns the name of the referred class of this constructor
		 * @return simple class name
		 */
		public String getObjectClassName() {
			return cons.getDeclaringClass().getSimpleName();
		}
	}

	/**
	 * Removes the object created by its source invoker; the source must be complete, and it must
	 * be applied again before this can run a second time, because the reference is cleared here.
	 */
	public static class InverseConstructorInvoker extends Operation {
		final ConstructorInvoker source;

		public InverseConstructorInvoker(ConstructorInvoker source) {
			this.source = source;
		}

		@Override
		public void apply(WorldEditor w) {
			assert source.isComplete();
			Triplet<Placeable, Constructor<?>, Object[]> target = source.getCreatedObject(true);
			w.removeSelectableObject(target);
			target.a.destroy();
		}
	}

	/**
	 * The arrays are parallel, and customParams[i] finds its object through
	 * transformations[i].objectIndex, so transformations needs at least as many entries as
	 * customParams.
	 */
	public static class MultiConstructorInvoker extends Operation {
		final ConstructorInvoker[] children;
		final Transformation.TransformationData[] transformations;
		final VisualOperation.VisualData[] visualOps;
		final Enum<?>[][] customParams;
		final Object[][] customValues;

		/**
		 * Constructs from single child operations
		 */
		public MultiConstructorInvoker(final ConstructorInvoker op, final Transformation.TransformationData transOp, final VisualOperation.VisualData visualOp,
				final Enum<?>[] customParams, final Object[] customValues) {
			this(new ConstructorInvoker[] { op }, new Transformation.TransformationData[] { transOp }, new VisualOperation.VisualData[] { visualOp },
					new Enum[][] { customParams }, new Object[][] { customValues });
		}

		/**
		 * Constructs from a collection of child operations
		 */
		public MultiConstructorInvoker(final ConstructorInvoker[] children, final Transformation.TransformationData[] transformations,
				final VisualOperation.VisualData[] visualOps, final Enum<?>[][] customParams, final Object[][] customValues) {
			this.children = children;
			this.transformations = transformations;
			this.visualOps = visualOps;
			this.customParams = customParams;
			this.customValues = customValues;
		}

		@Override
		public void apply(WorldEditor w) {
			try {
				// Captured before creation; with 10 existing objects and 3 children, the selection
				// at the end is built from 10 and 13, which assumes new objects are appended at
				// the end of the list.
				int startIndex = w.getSelectableObjects().size();

				// set all children in first
				for (ConstructorInvoker c : children)
					c.apply(w);

				// apply stored transformation data
				for (Transformation.TransformationData t : transformations)
					t.apply(w);

				// apply stored visual data
				for (VisualOperation.VisualData t : visualOps)
					t.apply(w);

				// apply stored custom data
				ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = w.getSelectableObjects();
				for (int i = 0; i < customParams.length; ++i)
					if (customParams[i] != null) {
						// The transformation index must already point at a created object, which
						// holds because all children were applied above.
						final Placeable pp = ps.get(transformations[i].objectIndex).a;

						if (pp instanceof Customizable) {
							// parameters whose values are NullTuple are skipped
							Customizable p = (Customizable) pp;
							Enum[] realParams = p.getParameterNames();
							// Fast path: when the object's parameter enums equal the stored ones
							// element by element, values are set directly, except those stored as
							// NullTuple.
							if (Arrays.equals(realParams, customParams[i])) {
								for (int j = 0; j < customParams[i].length; ++j)
									if (!(customValues[i][j] instanceof NullTuple))
										p.setParameterValue(customParams[i][j], customValues[i][j]);
							} else {
								// Slow path matches parameters by name across different enum types
								// and accepts a value only if the object's current value's class
								// is assignable from it; for example, a stored Float for a name
								// whose current value is an Integer counts as a mismatch.
								int mismatches = 0;
								System.out.println(getClass().getSimpleName() + " trying to apply parameters to " + p + " with different custom parameters...");
								for (int j = 0; j < customParams[i].length; ++j) {
									Enum<?> pName = customParams[i][j];
									Object pValue = customValues[i][j];

									if (!(pValue instanceof NullTuple)) {
										Enum<?> pMatch = null;
										boolean typeMismatch = false;

										for (int k = 0; k < realParams.length; ++k) {
											Enum<?> pCand = realParams[k];

											if (pCand.toString().equals(pName.toString())) {
												if (p.getParameterValue(pCand).getClass().isAssignableFrom(pValue.getClass()))
													pMatch = pCand;
												else {
													System.out.println("Name match for " + pCand + " but incompatible types " + pValue.getClass().getSimpleName() + "->"
															+ p.getParameterValue(pCand).getClass().getSimpleName());
													typeMismatch = true;
												}
												// Stops at the first name match whether or not the
												// type fit, so one name is never compared against
												// later parameters.
												break;
											}
										}

										if (pMatch != null)
											p.setParameterValue(pMatch, pValue);
										else {
											if (!typeMismatch)
												System.out.println("No name match for parameter: " + pName);
											// Counts missing names and type mismatches alike;
											// skipped NullTuple values are never counted.
											++mismatches;
										}
									}
								}

								System.out.println("Reported " + mismatches + "/" + customParams[i].length + " custom parameter mismatches.");
							}
						} else {
							System.out.println(getClass().getSimpleName() + " cannot apply custom parameters to " + pp + ", continuing.");
							continue;
						}
					}

				w.setSelectedIndices(Calc.getCountingSet(startIndex, startIndex + children.length), false, false);
			} catch (OperationFailedException e) {
				System.out.println("Unexpected error: ");
				e.printStackTrace();
				throw e;
			}
		}
	}

	public static class InverseMultiConstructorInvoker extends Operation {
		final InverseConstructorInvoker[] children;

		public InverseMultiConstructorInvoker(InverseConstructorInvoker child) {
			this(new InverseConstructorInvoker[] { child });
		}

		public InverseMultiConstructorInvoker(InverseConstructorInvoker[] children) {
			this.children = children;
		}

		@Override
		public void apply(WorldEditor w) {
			// Children are removed in the reverse of their creation order.
			for (int i = children.length - 1; i >= 0; --i)
				children[i].apply(w);
		}
	}

	/**
	 * An Operation encapsulating an in-place object transformation
	 */
	public static class Transformation extends Operation {
		/**
		 * Mutable staging holder for building a TransformationData field by field; that path
		 * always leaves depth and motionAxis null.
		 */
		public static class TDO {
			public Float xScale, yScale, zScale;
			public V3D pos;
			public String name;
			public Double rotation;
			public V3D x, y, z;
			public int objectIndex;
			public byte mask;
		}

		/**
		 * Snapshot of selected aspects of one object. Mask bit 0x40 covers name, motion axis and
		 * depth, bit 1 position, bit 2 scale and bit 4 rotation.
		 */
		public static class TransformationData implements Serializable {
			private static final long serialVersionUID = -4642068711888928889L;

			public boolean makeNameUnique;
			public boolean skipApplyingName;

			public final Float xScale, yScale, zScale;
			public final V3D pos;
			public final Integer depth;
			public final MotionAxis motionAxis;
			public final String name;
			public final Double rotation;
			public final V3D x, y, z;
			public int objectIndex;
			public final byte mask;

			/**
			 * All fields are empty here, so apply would change nothing and would only send
			 * transformationChanged with mask 0 to object 0.
			 */
			@SuppressWarnings("unused")
			private TransformationData() {
				depth = null;
				name = null;
				xScale = yScale = zScale = null;
				pos = null;
				rotation = null;
				x = y = z = null;
				objectIndex = 0;
				mask = 0;
				makeNameUnique = false;
				skipApplyingName = false;
				motionAxis = null;
			}

			public TransformationData(TDO s) {
				skipApplyingName = false;
				makeNameUnique = false;
				xScale = s.xScale;
				yScale = s.yScale;
				zScale = s.zScale;
				pos = s.pos;
				name = s.name;
				depth = null;
				motionAxis = null;
				rotation = s.rotation;
				x = s.x;
				y = s.y;
				z = s.z;
				objectIndex = s.objectIndex;
				mask = s.mask;
			}

			/**
			 * Copies a snapshot under a new index while sharing the same vector objects with the
			 * source.
			 */
			public TransformationData(int index, TransformationData source) {
				objectIndex = index;
				mask = source.mask;
				xScale = source.xScale;
				yScale = source.yScale;
				zScale = source.zScale;
				pos = source.pos;
				name = source.name;
				depth = source.depth;
				motionAxis = source.motionAxis;
				rotation = source.rotation;
				x = source.x;
				y = source.y;
				z = source.z;
				makeNameUnique = source.makeNameUnique;
				skipApplyingName = source.skipApplyingName;
			}

			/**
			 * Shifts the target index; for example, 5 with offset 3 becomes 8.
			 */
			public void offset(int offset) {
				objectIndex += offset;
			}

			public TransformationData(int selected, Placeable objects, byte mask, boolean generateUniqueName) {
				skipApplyingName = false;
				makeNameUnique = generateUniqueName;
				objectIndex = selected;
				this.mask = mask;

				// An unset 0x40 bit leaves the name null, so apply keeps the object's current name
				// unless a unique name is requested.
				if ((mask & 0x40) != 0) {
					name = objects.getName();

					if (objects instanceof RegisteredTerrain.MovableTerrain)
						motionAxis = ((RegisteredTerrain.MovableTerrain) objects).getMotionAxis();
					else
						motionAxis = null;

					if (objects instanceof Placeable.DepthPlaceable)
						depth = ((Placeable.DepthPlaceable) objects).getDepth();
					else
						depth = null;
				} else {
					name = null;
					motionAxis = null;
					depth = null;
				}

				// Position and axis vectors are cloned so that later moves of the live object do
				// not alter the snapshot.
				if ((mask & 1) > 0)
					pos = objects.getPosition().clone();
				else
					pos = null;

				if (objects instanceof Scaleable && (mask & 2) > 0) {
					xScale = ((Scaleable) objects).getXScale();
					yScale = ((Scaleable) objects).getYScale();
					zScale = ((Scaleable) objects).getZScale();
				} else
					xScale = yScale = zScale = null;

				if (objects instanceof FixedRotateable && (mask & 4) > 0)
					rotation = ((FixedRotateable) objects).getRotation();
				else
					rotation = null;

				// Bit 4 captures both rotation kinds, so an object that is both fixed- and
				// free-rotateable gets both.
				if (objects instanceof FreeRotateable && (mask & 4) > 0) {
					x = ((FreeRotateable) objects).getXVector().clone();
					y = ((FreeRotateable) objects).getYVector().clone();
					z = ((FreeRotateable) objects).getZVector().clone();
				} else
					x = y = z = null;
			}

			public void apply(WorldEditor w) throws OperationFailedException {
				Placeable p = w.getSelectableObjects().get(objectIndex).a;

				// skipApplyingName overrides everything; otherwise a unique name derived from the
				// stored one wins over setting the stored name exactly.
				if (!skipApplyingName) {
					if (getGenerateUniqueName())
						p.setName(w.getUniqueName(p, name));
					else if (name != null)
						p.setName(name);
				}
				if (motionAxis != null && p instanceof RegisteredTerrain.MovableTerrain)
					((RegisteredTerrain.MovableTerrain) p).setMotionAxis(motionAxis);
				if (depth != null && p instanceof Placeable.DepthPlaceable)
					((Placeable.DepthPlaceable) p).setDepth(depth);

				// Values are written into the object's existing position and axis vectors rather
				// than replacing them.
				if (pos != null)
					p.getPosition().set(pos);
				// Scale is applied only when all three components were captured.
				if (p instanceof Scaleable && xScale != null && yScale != null && zScale != null)
					((Scaleable) p).setScale(xScale, yScale, zScale);

				if (p instanceof FixedRotateable && rotation != null)
					((FixedRotateable) p).setRotation(rotation);

				if (p instanceof FreeRotateable && x != null && y != null && z != null) {
					((FreeRotateable) p).getXVector().set(x);
					((FreeRotateable) p).getYVector().set(y);
					((FreeRotateable) p).getZVector().set(z);
				}

				// Notifies the object with the snapshot's own mask, and also notifies the pivot
				// when the edited object is the editor's pivot.
				p.transformationChanged(mask);

				if (p == w.getPivotObject())
					w.pivotParametersChanged(mask);
			}

			/**
			 * apply reads the unique-name choice through this method, so an override changes the
			 * choice without touching the field.
			 */
			protected boolean getGenerateUniqueName() {
				return makeNameUnique;
			}
		}

		private TransformationData[] transformations;
		private byte mask;

		/**
		 * selected and objects are parallel arrays; the state is captured now and written back
		 * when applied.
		 */
		public Transformation(Integer[] selected, Placeable[] objects, byte mask) {
			this.mask = mask;
			transformations = new TransformationData[selected.length];

			for (int i = 0; i < selected.length; ++i)
				transformations[i] = new TransformationData(selected[i], objects[i], mask, false);
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			for (TransformationData t : transformations)
				t.apply(w);
		}

		public byte getMask() {
			return mask;
		}

		/**
		 * The index is the position within the selection passed to the constructor, not a world
		 * list index.
		 */
		public TransformationData getTransformationData(int indexInSelectedList) {
			return transformations[indexInSelectedList];
		}
	}

	/**
	 * An Operation encapsulating the individual characteristics of an object
	 */
	public static class VisualOperation extends Operation {
		/**
		 * Staging holder for VisualData; that path always leaves proportionals null.
		 */
		public static class VDO {
			public String[] textures;
			public int[] textureSubimages;
			public float[] hRepeat;
			public float[] vRepeat;
			public float[] imageSpeeds;
			public float[] color;
			public String[] modelNames;
			public String[] mtllibOverrides;
			public int objectIndex;
		}

		public static class VisualData {
			public final String[] textures;
			public final int[] textureSubimages;
			public final float[] hRepeat, vRepeat;
			public final float[] imageSpeeds;
			public final boolean[] proportionals;

			public final float[] color;

			public final String[] modelNames;
			public final String[] mtllibOverrides;

			public int objectIndex;

			@SuppressWarnings("unused")
			private VisualData() {
				textures = null;
				textureSubimages = null;
				hRepeat = vRepeat = null;
				imageSpeeds = null;
				proportionals = null;
				color = null;
				modelNames = null;
				mtllibOverrides = null;
				objectIndex = 0;
			}

			public VisualData(VDO s) {
				textures = s.textures;
				textureSubimages = s.textureSubimages;
				hRepeat = s.hRepeat;
				vRepeat = s.vRepeat;
				imageSpeeds = s.imageSpeeds;
				proportionals = null;
				color = s.color;
				modelNames = s.modelNames;
				mtllibOverrides = s.mtllibOverrides;
				objectIndex = s.objectIndex;
			}

			/**
			 * Captures color, per-slot model names and material overrides, and texture slot data;
			 * optional texture arrays exist only when the object implements the matching
			 * interface. An empty slot is recorded as a null name.
			 */
			public VisualData(int selectedIndex, Placeable selectedObject) {
				objectIndex = selectedIndex;

				if (selectedObject instanceof Colorable)
					color = ((Colorable) selectedObject).getColor();
				else
					color = null;

				if (selectedObject instanceof ModelExchangeable) {
					int num = ((ModelExchangeable) selectedObject).getNumModelSlots();
					modelNames = new String[num];
					mtllibOverrides = new String[num];
					for (int i = 0; i < num; ++i) {
						Model m = ((ModelExchangeable) selectedObject).getModel(i);
						modelNames[i] = m == null ? null : m.fname;
						mtllibOverrides[i] = ((ModelExchangeable) selectedObject).getMTL(i);
					}
				} else {
					modelNames = null;
					mtllibOverrides = null;
				}

				if (selectedObject instanceof Texturable) {
					boolean animatable = selectedObject instanceof Texturable.TextureAnimatable;
					boolean repeatable = selectedObject instanceof Texturable.TextureRepeatable;
					boolean proportionalRepeatable = selectedObject instanceof Texturable.ProportionalRepeatable;

					// All texture arrays share the slot count, so index i refers to the same slot
					// in each.
					textures = new String[((Texturable) selectedObject).getNumTextureSlots()];
					textureSubimages = new int[textures.length];

					if (animatable)
						imageSpeeds = new float[textures.length];
					else
						imageSpeeds = null;

					if (repeatable) {
						hRepeat = new float[textures.length];
						vRepeat = new float[textures.length];
					} else
						hRepeat = vRepeat = null;

					if (proportionalRepeatable)
						proportionals = new boolean[textures.length];
					else
						proportionals = null;

					for (int i = 0; i < textures.length; ++i) {
						Tex tex = ((Texturable) selectedObject).getTexture(i);

						textures[i] = tex == null ? null : tex.name;
						textureSubimages[i] = ((Texturable) selectedObject).getSubImage(i);

						if (animatable)
							imageSpeeds[i] = ((Texturable.TextureAnimatable) selectedObject).getImageSpeed(i);

						if (repeatable) {
							hRepeat[i] = ((Texturable.TextureRepeatable) selectedObject).getHRepeat(i);
							vRepeat[i] = ((Texturable.TextureRepeatable) selectedObject).getVRepeat(i);
						}

						if (proportionalRepeatable)
							proportionals[i] = ((Texturable.ProportionalRepeatable) selectedObject).isProportionalRepeatEnabled(i);
					}
				} else {
					textures = null;
					textureSubimages = null;
					imageSpeeds = null;
					hRepeat = vRepeat = null;
					proportionals = null;
				}
			}

			public void offset(int offset) {
				objectIndex += offset;
			}

			public void apply(WorldEditor w) throws OperationFailedException {
				Placeable p = w.getSelectableObjects().get(objectIndex).a;

				// Colorable objects get the stored color even when it is null.
				if (p instanceof Colorable)
					((Colorable) p).setColor(color);

				if (p instanceof ModelExchangeable && modelNames != null)
					for (int i = 0; i < modelNames.length; ++i)
						((ModelExchangeable) p).setModel(i, modelNames[i], mtllibOverrides[i]);

				// Stored textures require a Texturable target; otherwise this throws, after color
				// and models have already been applied.
				if (textures != null)
					for (int i = 0; i < textures.length; ++i) {
						if (p instanceof Texturable && textures != null)
							((Texturable) p).setTexture(i, textures[i] == null ? null : GFX.tex(textures[i]), textureSubimages[i]);
						else
							throw new OperationFailedException("New object incompatible with old object's data");

						if (p instanceof Texturable.TextureAnimatable && imageSpeeds != null)
							((Texturable.TextureAnimatable) p).setImageSpeed(i, imageSpeeds[i]);

						if (p instanceof Texturable.TextureRepeatable && hRepeat != null)
							((Texturable.TextureRepeatable) p).setRepeat(i, hRepeat[i], vRepeat[i]);

						if (p instanceof Texturable.ProportionalRepeatable && proportionals != null)
							((Texturable.ProportionalRepeatable) p).setProportionalRepeat(i, proportionals[i]);
					}

				// Flag 8 is the visual-change notification, also forwarded to the pivot when the
				// object is the pivot.
				p.transformationChanged((byte) 8);

				if (p == w.getPivotObject())
					w.pivotParametersChanged((byte) 8);
			}
		}

		private VisualData[] transformations;

		/**
		 * selected and selectedObjects are parallel arrays, snapshotted when constructed.
		 */
		public VisualOperation(Integer[] selected, Placeable[] selectedObjects) {
			transformations = new VisualData[selected.length];
			for (int i = 0; i < selected.length; ++i)
				transformations[i] = new VisualData(selected[i], selectedObjects[i]);
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			for (VisualData t : transformations)
				t.apply(w);
		}

		public VisualData getVisualData(int indexInSelectedList) {
			return transformations[indexInSelectedList];
		}
	}

	public static class LinkOperation extends Operation {
		public static class LinkData implements Serializable {
			private static final long serialVersionUID = 2988539063989825530L;

			/**
			 * Absolute index of this Linkable
			 */
			public int fromIndexAbsolute;

			/**
			 * Absolute indices of this Linkable's links, in the same order as {@link Linkable#getLinks()}
			 */
			public final int[] fromIndexLinksAbsolute;

			@SuppressWarnings("unused")
			private LinkData() {
				fromIndexAbsolute = 0;
				fromIndexLinksAbsolute = null;
			}

			/**
			 * Scans the whole list and compares by identity to find this object's index and the
			 * index of each of its links; the object must be in the list.
			 */
			public LinkData(Linkable from) {
				ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = WorldEditor.me.getSelectableObjects();

				Linkable[] fps = from.getLinks();

				if (fps != null)
					fromIndexLinksAbsolute = new int[fps.length];
				else
					fromIndexLinksAbsolute = null;

				int fi = -1;

				for (int i = 0; i < ps.size(); ++i) {
					Placeable p = ps.get(i).a;
					if (p == from)
						fi = i;

					if (fps != null)
						for (int j = 0; j < fps.length; j++)
							if (p == fps[j])
								fromIndexLinksAbsolute[j] = i;
				}

				assert fi != -1;
				assert fps == null || WorldEditor.me.noDuplicates(Arrays.asList(fromIndexLinksAbsolute));

				fromIndexAbsolute = fi;
			}

			/**
			 * Shifts the object's index and every link index by the same amount.
			 */
			public void offset(int offset) {
				fromIndexAbsolute += offset;

				for (int i = 0; i < fromIndexLinksAbsolute.length; ++i)
					fromIndexLinksAbsolute[i] += offset;
			}

			/**
			 * Rebuilds the link array from the stored indices and replaces the links wholesale;
			 * when no links were recorded they are left alone, but the link-changed flag is still
			 * sent.
			 */
			public void apply(WorldEditor w) {
				ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = WorldEditor.me.getSelectableObjects();

				Linkable from = (Linkable) ps.get(fromIndexAbsolute).a;
				if (fromIndexLinksAbsolute != null) {
					Linkable[] fps = new Linkable[fromIndexLinksAbsolute.length];
					for (int i = 0; i < fps.length; ++i)
						fps[i] = (Linkable) ps.get(fromIndexLinksAbsolute[i]).a;
					from.setLinks(fps);
				}

				from.transformationChanged((byte) 32);
			}
		}

		public final LinkData[] data;

		public LinkOperation(Linkable from, Linkable to) {
			// Snapshots both ends, since linking changes both objects.
			data = new LinkData[] { new LinkData(from), new LinkData(to) };
		}

		public LinkOperation(LinkData[] data) {
			this.data = data;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			for (LinkData d : data)
				d.apply(w);
		}
	}

	public static class CustomOperation extends Operation {
		final Enum<?> property;
		final Object[] values;
		final Integer[] objectIndicesAbsolute;
		final Integer[][] linksIndicesAbsolute;

		/**
		 * Records the current value of property for every selected object whose class is exactly
		 * the pivot's class, so subclasses are excluded. For a Linkable pivot it also records each
		 * object's link indices.
		 */
		public CustomOperation(Customizable pivot, Enum<?> property) {
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = WorldEditor.me.getSelectableObjects();

			ArrayList<Integer> inds = new ArrayList<Integer>();
			ArrayList<Object> values = new ArrayList<Object>();

			for (int i = 0; i < ps.size(); ++i)
				if (pivot.getClass().equals(ps.get(i).a.getClass()) && WorldEditor.me.isSelected(ps.get(i).a)) {
					inds.add(i);
					values.add(((Customizable) ps.get(i).a).getParameterValue(property));
				}

			objectIndicesAbsolute = new Integer[inds.size()];
			inds.toArray(objectIndicesAbsolute);
			this.values = new Object[inds.size()];
			values.toArray(this.values);
			this.property = property;

			if (pivot instanceof Linkable) {
				linksIndicesAbsolute = new Integer[objectIndicesAbsolute.length][];

				for (int k = 0; k < objectIndicesAbsolute.length; ++k) {
					Linkable current = (Linkable) ps.get(objectIndicesAbsolute[k]).a;
					Linkable[] links = current.getLinks();

					linksIndicesAbsolute[k] = new Integer[links.length];
					for (int i = 0; i < links.length; ++i)
						for (int j = 0; j < ps.size(); ++j)
							if (ps.get(j).a == links[i]) {
								linksIndicesAbsolute[k][i] = j;
								break;
							}
				}
			} else
				linksIndicesAbsolute = null;
		}

		/**
		 * Gives every matching selected object the same new value and records no link data.
		 */
		public CustomOperation(Customizable pivot, Enum<?> params, Object value) {
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = WorldEditor.me.getSelectableObjects();

			ArrayList<Integer> inds = new ArrayList<Integer>();

			for (int i = 0; i < ps.size(); ++i)
				if (pivot.getClass().equals(ps.get(i).a.getClass()) && WorldEditor.me.isSelected(ps.get(i).a))
					inds.add(i);

			objectIndicesAbsolute = new Integer[inds.size()];
			inds.toArray(objectIndicesAbsolute);

			property = params;
			values = new Object[inds.size()];
			Arrays.fill(values, value);
			linksIndicesAbsolute = null;
		}

		@Override
		public void apply(WorldEditor w) throws OperationFailedException {
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = w.getSelectableObjects();

			for (int i = 0; i < objectIndicesAbsolute.length; ++i) {
				Placeable p = ps.get(objectIndicesAbsolute[i]).a;
				((Customizable) p).setParameterValue(property, values[i]);
				// Flag 16 is the custom-parameter notification, also forwarded to the pivot when
				// this object is the pivot.
				p.transformationChanged((byte) 16);

				if (p == w.getPivotObject())
					w.pivotParametersChanged((byte) 16);

				// When link data was recorded, adds back any recorded link the object has lost;
				// links added since the snapshot are kept.
				if (linksIndicesAbsolute != null) {
					boolean ch = false;
					if (p instanceof Linkable) {
						Linkable[] currentLinks = ((Linkable) p).getLinks();
						for (int srcIndex = 0; srcIndex < linksIndicesAbsolute[i].length; ++srcIndex) {
							Placeable keyCandidate = ps.get(linksIndicesAbsolute[i][srcIndex]).a;
							if (!(keyCandidate instanceof Linkable)) {
								System.err.println("Warning: " + keyCandidate + " should be a Linkable(target), but isn't!" + toString());
								continue;
							}
							Linkable key = (Linkable) keyCandidate;

							if (!Arrays.asList(currentLinks).contains(key)) {
								System.out.println("Readding broken link from customizable: " + p + " to " + key);
								((Linkable) p).addLink(key);
								ch = true;
							}
						}
					} else
						new Throwable("Error: " + p + " should be a Linkable(pivot), but isn't! " + toString()).printStackTrace();

					// The link-changed flag is sent only when at least one link was added back.
					if (ch)
						((Linkable) p).transformationChanged((byte) 32);
				}
			}
		}
	}

	public static class Nop extends Operation {
		@Override
		public void apply(WorldEditor w) {}
	}

	/**
	 * Unchecked, so the throws clauses in this file are informative, and callers need not catch
	 * it.
	 */
	public static class OperationFailedException extends RuntimeException {
		private static final long serialVersionUID = 6655949681564048834L;

		public OperationFailedException(Exception cause) {
			super(cause);
		}

		public OperationFailedException(String string) {
			super(string);
		}
	}

	/**
	 * Mutates w; every stored index is resolved against the list as it stands when this runs.
	 */
	public abstract void apply(WorldEditor w) throws OperationFailedException;
}
