/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chain of child/parent steps from a record model, e.g.
 * {@code RelationshipPath.child(PlateWellModel.class).child(PlateWellIndexModel.class)}.
 */
public interface RelationshipPath {

	/** Whether a step goes to children or to parents. */
	enum Direction {
		CHILD, PARENT
	}

	/** One step: a direction and a data type. */
	final class Step {
		private final Direction direction;
		private final String dataTypeName;

		public Step(Direction direction, String dataTypeName) {
			this.direction = direction;
			this.dataTypeName = dataTypeName;
		}

		public Direction getDirection() {
			return direction;
		}

		public String getDataTypeName() {
			return dataTypeName;
		}

		@Override
		public String toString() {
			return direction + ":" + dataTypeName;
		}
	}

	/**
	 * The steps in order.
	 */
	List<Step> getSteps();

	static Steps child(Class<? extends RecordModel> modelClass) {
		return new Steps().child(modelClass);
	}

	static Steps parent(Class<? extends RecordModel> modelClass) {
		return new Steps().parent(modelClass);
	}

	/**
	 * The path built step by step.
	 */
	final class Steps implements RelationshipPath {
		private final List<Step> steps = new ArrayList<>();

		public Steps child(Class<? extends RecordModel> modelClass) {
			steps.add(new Step(Direction.CHILD, RecordModelInstanceManager.getDataTypeName(modelClass)));
			return this;
		}

		public Steps parent(Class<? extends RecordModel> modelClass) {
			steps.add(new Step(Direction.PARENT, RecordModelInstanceManager.getDataTypeName(modelClass)));
			return this;
		}

		@Override
		public List<Step> getSteps() {
			return Collections.unmodifiableList(steps);
		}

		@Override
		public String toString() {
			return steps.toString();
		}
	}
}
