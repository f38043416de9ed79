/*
 * Runs the add/edit screen for a single condition, built either from parsed condition JSON (edit)
 * or from a condition type (add). The untouched initial condition is kept apart from a working
 * copy so that pending changes can be detected. One Change.Publisher is shared by the selector and
 * the optional fields, and each change it reports flows into onChange, which re-reads the
 * selection and redraws. Saving requires validation and the permission gateway to pass before a
 * description is generated, and closing writes the working condition back as JSON.
 */
package com.evsafen.android.addedit

import android.content.Intent
import android.widget.LinearLayout

import com.evsafen.android.R
import com.evsafen.android.addedit.fields.AllConditions
import com.evsafen.android.addedit.fields.FieldRootLayout.FieldBox
import com.evsafen.android.addedit.fields.optional.condition.CompoundField
import com.evsafen.android.addedit.fields.optional.condition.CoverField
import com.evsafen.android.addedit.fields.optional.condition.DayOfTheWeekField
import com.evsafen.android.addedit.fields.optional.condition.EveryNsecondsField
import com.evsafen.android.addedit.fields.optional.condition.TimeRangeField
import com.evsafen.android.addedit.fields.required.SelectorField
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.models.entities.ConditionEntity
import com.evsafen.android.models.logics.Condition
import com.evsafen.android.models.logics.ConditionDescriptionGenerator
import com.evsafen.android.models.logics.ConditionParser
import com.evsafen.android.utils.Change
import com.evsafen.android.widgets.dialogs.CoroutineDeletionDialog

@Suppress("IMPLICIT_CAST_TO_ANY")
class ConditionAEPresenter(v: IBaseAEView) : BaseAddEditPresenter<ConditionEntity>(v),
        Change.Subscriber {

	private val allConditions: AllConditions
	private val changePublisher: Change.Publisher
	/**
	 * Never reassigned after init, so getHaveChanges compares against it.
	 */
	private val initialCondition: Condition
	private var currentCondition: Condition

	override val requiredFields: List<FieldBox>
	override val realEntity: ConditionEntity? = null
	override val newEntity: ConditionEntity = ConditionEntity.createInitial()
	override val state: AddEditState
		get() = if (conditionJson != null) AddEditState.EDIT else AddEditState.ADD
	override val showKeyboard: Boolean
		get() = false

	init {
		// Parsed JSON wins, and a null parse falls through to the type; if both yield null,
		// construction fails.
		val c = conditionJson?.run {
			ConditionParser.fromFullJson(this)
		} ?: conditionType?.run {
			AllConditions.from(this)?.selectedCondition
		} ?: throw IllegalStateException("Wrong condition json")

		initialCondition = c
		currentCondition = when(c) {
			is Condition.TimeRange -> c.copy()
			is Condition.DayOfTheWeek -> c.copy()
			is Condition.EveryN -> c.copy()
			is Condition.Location -> c.copy()
			is Condition.Compound -> c.copy()
		}

		// In ADD the copy made above is replaced by the selected condition of the freshly built
		// AllConditions; a null result in either branch falls back to an empty AllConditions().
		allConditions = when(state) {
			AddEditState.EDIT -> AllConditions.from(currentCondition)
			AddEditState.ADD -> {
				conditionType?.let { type ->
					AllConditions.from(type)?.let { conditions ->
						currentCondition = conditions.selectedCondition
						conditions
					}
				}
			}
		} ?: AllConditions()

		if (state == AddEditState.ADD) {
			setConditionId(newEntity.id)
		}

		// The presenter subscribes to its own publisher, so every changeHappened from a field
		// lands in onChange.
		changePublisher = Change.Publisher().apply { subscribe(this@ConditionAEPresenter) }
		// The selector is the single required field at order 0; its delete callback launches
		// delete() on a UI coroutine.
		requiredFields = listOf(FieldBox(SelectorField(allConditions,
				{ uiCoroutine { delete() } }, changePublisher), 0))
	}

	/**
	 * Applies a nested condition screen's result to the compound's nested list; unparseable JSON
	 * is ignored, while an unknown code still reassigns the list and notifies.
	 */
	fun handleAddEditResult(code: Int, conditionJson: String) {
		ConditionParser.fromFullJson(conditionJson)?.let { condition ->
			val conditions = allConditions.compound.nestedConditions.toMutableList()

			// 100: added, 101: edited, 102: deleted nested condition
			when(code) {
				100 -> conditions.add(condition)

				101 -> {
					conditions.run {
						// A missing id makes find return null, indexOf gives -1, and takeIf turns
						// that into null, so nothing is replaced; otherwise the entry at, say,
						// index 2 is removed and the new one is inserted back at 2, keeping the
						// order.
						find { it.id == condition.id }.let { indexOf(it) }.takeIf { it != -1 }
					}?.apply {
						conditions.removeAt(this)
						conditions.add(this, condition)
					}
				}

				// Removal matches by equality, not by id.
				102 -> conditions.remove(condition)
			}

			allConditions.compound.nestedConditions = conditions
			currentCondition = allConditions.selectedCondition
			changePublisher.changeHappened()
		}
	}

	override fun createOptionalFields(): List<FieldBox> {
		val optionalFields = mutableListOf<FieldBox>()

		// Any type without FULL platform support shows a cover instead of an editor.
		optionalFields += if (allConditions.selectedType.platformSupportLevel != Condition.PlatformSupportLevel.FULL) {
			FieldBox(CoverField(allConditions.selectedCondition), allConditions.selectedType.order)
		} else {
			when(allConditions.selectedType) {
				Condition.Type.TIME_RANGE -> timeRangeField()
				Condition.Type.DAY_OF_THE_WEEK -> dayOfTheWeekField()
				Condition.Type.LOCATION -> locationField
				Condition.Type.COMPOUND -> compoundField()
				Condition.Type.EVERY_N_SECONDS -> everyNSecondsField()
			}
		}

		// Only LOCATION stretches the container to fill its parent.
		view.changeFieldsContainerHeight(when(allConditions.selectedType) {
			Condition.Type.LOCATION -> LinearLayout.LayoutParams.MATCH_PARENT
			else -> LinearLayout.LayoutParams.WRAP_CONTENT
		})

		return optionalFields
	}

	/**
	 * Copies nested conditions from the working condition into the selected compound, only when
	 * both are compounds.
	 */
	fun refreshCompound() {
		(allConditions.selectedCondition as? Condition.Compound)?.run {
			(currentCondition as? Condition.Compound)?.let {
				nestedConditions = it.nestedConditions
			}
		}
	}

	/**
	 * Lazy, so it captures the selection at first access and later selection changes are not
	 * reflected.
	 */
	val locationField by lazy {
		FieldBox(CoverField(allConditions.selectedCondition), allConditions.selectedType.order)
	}

	suspend fun delete() {
		view.deletionDialog(R.string.info_text_condition_delete).let {
			// 102 is the same code handleAddEditResult treats as a deletion.
			if (it is CoroutineDeletionDialog.Result.Success) closeViewWithResult(102)
		}
	}

	fun timeRangeField() = FieldBox(TimeRangeField(allConditions, changePublisher),
			Condition.Type.TIME_RANGE.order)
	fun dayOfTheWeekField() = FieldBox(DayOfTheWeekField(allConditions, changePublisher),
			Condition.Type.DAY_OF_THE_WEEK.order)
	fun compoundField() = FieldBox(CompoundField(allConditions, changePublisher),
			Condition.Type.COMPOUND.order)
	fun everyNSecondsField() = FieldBox(EveryNsecondsField(allConditions, changePublisher),
			Condition.Type.EVERY_N_SECONDS.order)

	/**
	 * The working condition is refreshed before redraw, so the rebuilt fields and the outer
	 * listener see the new selection.
	 */
	override fun onChange() {
		currentCondition = allConditions.selectedCondition
		view.redrawFields()
		fields.refresh()

		changeListener.onChange()
	}

	override fun Intent.onClose() {
		// Written under the same key that conditionJson is read from.
		val conditionJson = ConditionParser.toFullJson(currentCondition)
		putExtra("conditionJson", conditionJson)
	}

	override fun getHaveChanges(): Boolean
		= initialCondition != currentCondition

	override suspend fun applyChanges(): Boolean {
		// An invalid condition is reported and saving stops before any permission prompt.
		when(val result = currentCondition.isValid()) {
			is Condition.ValidationResult.Invalid -> {
				view.alert(result.message)
				return false
			}
			else -> {}
		}

		view.run {
			val permissionGateway = permissionManager.permissionGateway(
					currentCondition.type.permissions,
					getResString(R.string.info_text_condition_choose_permission_intro_text),
					getResString(R.string.info_text_condition_choose_permission_not_now_text))

			// Permission usage flags are set, and the description is generated, only after the
			// gateway approves.
			if (!permissionGateway) return false

			currentCondition.type.permissions.forEach { perm ->
				view.permissionManager.setPermissionUsageFlag(perm, true)
			}
		}

		currentCondition.description = ConditionDescriptionGenerator.generateDescription(currentCondition)
		return true
	}

}
