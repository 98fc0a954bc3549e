/*
 * Models one titled group of display parameters with an optional JavaScript visibility function
 * and an expansion state. A Section is created either by its Builder or by Jackson, and
 * @ValidSection and @NotEmpty check it during validation. Whether the whole group counts as expert
 * mode is derived from its parameters.
 */
package ch.evvarix.nfcapp.model.ui;

import ch.evvarix.nfcapp.profile.validation.ValidSection;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;

import marker.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

import org.hibernate.validator.constraints.NotEmpty;

@ValidSection
@JsonDeserialize
public class Section implements VisibilityProvider {

	@Valid
	private JavaScriptFunction isVisible;

	@JsonProperty
	private TranslatedString title;

	@NotEmpty
	private List<DisplayParameter> parameters = Collections.emptyList();

	/**
	 * DISABLED unless JSON or the builder supplies another state.
	 */
	private ExpansionState expansion = ExpansionState.DISABLED;

	public ExpansionState getExpansion() {
		return this.expansion;
	}

	/**
	 * True only when every parameter is in expert mode. The loop stops at the first one that is
	 * not, so [expert, non-expert] gives false. An empty list gives true.
	 */
	public boolean getExpertMode() {
		boolean expertMode = true;

		for (DisplayParameter displayParameter : parameters) {
			if (displayParameter.getExpertMode() == false) {
				expertMode = false;
				break;
			}
		}

		return expertMode;
	}

	public JavaScriptFunction getIsVisible() {
		return this.isVisible;
	}

	public List<DisplayParameter> getParameters() {
		return this.parameters;
	}

	public TranslatedString getTitle() {
		return title;
	}

	/**
	 * Satisfies VisibilityProvider by returning the same function as getIsVisible.
	 */
	@Override
	public JavaScriptFunction isVisible() {
		return getIsVisible();
	}

	@Override
	public String toString() {
		// omitNullValues drops a missing title or visibility function from the text.
		return MoreObjects.toStringHelper(this)
			.omitNullValues()
			.add("title", title)
			.add("parameters", parameters)
			.add("expansion", expansion)
			.add("isVisible", isVisible)
			.toString();
	}

	@Marker
	public static class Builder {

		private JavaScriptFunction isVisible;
		private TranslatedString title;
		/**
		 * This list is handed to each Section that build() creates, not copied.
		 */
		private final List<DisplayParameter> parameters = new ArrayList<>();
		private ExpansionState expansion = ExpansionState.DISABLED;

		public Builder addParameter(DisplayParameter parameter) {
			parameters.add(parameter);
			return this;
		}

		public Builder addParameters(List<DisplayParameter> parameters) {
			this.parameters.addAll(parameters);
			return this;
		}

		/**
		 * The new Section shares the builder's list. Adding parameters to the builder after
		 * build() also changes the Section already built, so use a fresh builder for each section.
		 */
		public Section build() {
			Section section = new Section();
			section.title = title;
			section.parameters = parameters;
			section.expansion = expansion;
			section.isVisible = isVisible;
			return section;
		}

		public Builder setExpansion(ExpansionState expansion) {
			this.expansion = expansion;
			return this;
		}

		public Builder setIsVisible(JavaScriptFunction isVisible) {
			this.isVisible = isVisible;
			return this;
		}

		public Builder setTitle(TranslatedString title) {
			this.title = title;
			return this;
		}
	}

	/**
	 * JSON uses the lower-case names "disabled", "expanded" and "collapsed". Any other text will
	 * not map to a constant.
	 */
	public enum ExpansionState {

		@JsonProperty("disabled") DISABLED,
		@JsonProperty("expanded") EXPANDED,
		@JsonProperty("collapsed") COLLAPSED
    }
}
