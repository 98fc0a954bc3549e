/*
 * Checks a trending configuration by resolving its parameter names against the UiProfile with
 * TrendingConfigurationResolver. It then inspects the resolved references next to the raw names
 * and sends every problem to the reporter instead of returning a result. Each data row needs a
 * NUMBER value parameter. Each axis bound needs either a named NUMBER parameter or, when no name
 * is given, a min or max set on the value parameter. A named control parameter must resolve, and a
 * given set value must name an entry of that parameter as an enum.
 */
package ch.evvarix.nfcapp.profile.validation;

import ch.evvarix.nfcapp.model.ui.DataRowConfiguration;
import ch.evvarix.nfcapp.model.ui.DisplayParameter;
import ch.evvarix.nfcapp.model.ui.ResolvedDataRowConfiguration;
import ch.evvarix.nfcapp.model.ui.ResolvedTrendingConfiguration;
import ch.evvarix.nfcapp.model.ui.TrendingConfiguration;
import ch.evvarix.nfcapp.model.ui.TrendingConfigurationResolver;
import ch.evvarix.nfcapp.model.ui.UiProfile;

import com.google.common.base.Strings;

public class TrendingValidator {

    /**
     * The raw row holds the names as written and the resolved row holds the parameters found. A
     * name that resolves to null is unknown.
     */
    private void validateDataRow(DataRowConfiguration dataRow, ResolvedDataRowConfiguration resolved, DisplayParameterValidator.ViolationReporter reporter) {
        if ((resolved.getValueParameter() == null || (resolved.getValueParameter().getDisplayType() != DisplayParameter.DisplayType.NUMBER))) {
            reporter.reportViolation("Trending dataRow: valueParameter needs to reference an existing DisplayParameter with type NUMBER");
        }
        // With no axisMinParameter name, the axis falls back to the value parameter's minValue, so
        // that value must be set. A null value parameter is skipped here because the check above
        // already reported it.
        if (Strings.isNullOrEmpty(dataRow.getAxisMinParameter())) {
            if (resolved.getValueParameter() != null && resolved.getValueParameter().getMinValue() == null) {
                reporter.reportViolation("Trending dataRow: If there is no axisMinParameter specified, min value of the trended parameter needs to be specified.");
            }
        } else {
            if ((resolved.getAxisMinParameter() == null || (resolved.getAxisMinParameter().getDisplayType() != DisplayParameter.DisplayType.NUMBER))) {
                reporter.reportViolation("Trending dataRow: axisMinParameter needs to reference an existing DisplayParameter with type NUMBER, (was %s)", dataRow.getAxisMinParameter());
            }
        }
        // Same rule as for the minimum, but using the value parameter's maxValue.
        if (Strings.isNullOrEmpty(dataRow.getAxisMaxParameter())) {
            if (resolved.getValueParameter() != null && resolved.getValueParameter().getMaxValue() == null) {
                reporter.reportViolation("Trending dataRow: If there is no axisMaxParameter specified, min value of the trended parameter needs to be specified.");
            }
        } else {
            if ((resolved.getAxisMaxParameter() == null || (resolved.getAxisMaxParameter().getDisplayType() != DisplayParameter.DisplayType.NUMBER))) {
                reporter.reportViolation("Trending dataRow: axisMaxParameter needs to reference an existing DisplayParameter with type NUMBER, (was %s)", dataRow.getAxisMaxParameter());
            }
        }
    }

    public void validateTrending(TrendingConfiguration trending, DisplayParameterValidator.ViolationReporter reporter, UiProfile uiProfile) {
      // A missing trending section is allowed and reports nothing.
      if (trending == null) {
        return;
      }

      ResolvedTrendingConfiguration resolved = TrendingConfigurationResolver.resolve(uiProfile, trending);
      // For example, a resolved interval of 1 is reported and 2 passes.
      if (resolved.getSampleInterval() < 2) {
        reporter.reportViolation("Trending: sampleIntervalSeconds must be equal or greater than 2");
      }
      if (resolved.getNumberSamplesShownInGraph() < 0) {
        reporter.reportViolation("Trending:  numberSamplesShownInGraph must be greater than 0");
      }
      if (resolved.getGraphDataRows().isEmpty()) {
        reporter.reportViolation("Trending: Trend must show at least one data row");
      }
      // Pairs each resolved row with the raw row at the same index. This relies on the resolver
      // keeping the rows in order and on the raw list having at least as many rows.
      for (int i = 0; i < resolved.getGraphDataRows().size(); i++) {
        validateDataRow(trending.getGraphDataRows().get(i), resolved.getGraphDataRows().get(i), reporter);
      }
      // The control parameter is checked only when it is named. Its set value is checked only when
      // one is given and the parameter resolved.
      if (!Strings.isNullOrEmpty(trending.getControlParameter())) {
        if (resolved.getControlParameter() == null) {
          reporter.reportViolation("Trending dataRow: controlParameter needs to reference an existing DisplayParameter, (was %s)", trending.getControlParameter());
        } else 
          if (!Strings.isNullOrEmpty(trending.getControlParameterSetValue())) {
            // Looks up the resolved set value, while the message shows the raw one. A parameter
            // that is not an enum fails regardless of the value.
            if ((resolved.getControlParameter().getDisplayType() != DisplayParameter.DisplayType.ENUM) 
                || !resolved.getControlParameter().getEnumValueWithName(resolved.getControlParameterSetValue()).isPresent()) {
              reporter.reportViolation("Trending: Enum value specified for controlParameterSetValue does not exist (was %s).",trending.getControlParameterSetValue());
            }
          }
        }
      }
}
