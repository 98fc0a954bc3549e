/*
 * Bean Validation checks that a calibration configuration points at usable display parameters. The
 * force-control parameter must be an editable enum that knows both the set value and the reset
 * value. The lower-limit parameter and the sampled parameter must be numbers, and the sampled one
 * must be read-only. The written parameter must be an editable number with exactly one output
 * property scaled by 0.1. Every check runs on its own and adds its own message. The context and
 * result fields hold state for a single call and are reset at the start of isValid.
 */
package ch.evvarix.nfcapp.profile.validation;

import ch.evvarix.nfcapp.model.ui.CalibrationConfiguration;
import ch.evvarix.nfcapp.model.ui.DisplayParameter;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

class CalibrationValidator implements ConstraintValidator<ValidCalibration, CalibrationConfiguration> {
    /**
     * Tolerance for the comparison with DOUBLE_0_1, which is needed because the scaling factor is
     * compared as a double.
     */
    public static final double DOUBLE_0_001 = 0.001;
    /**
     * The scaling factor the written parameter's single output property must have.
     */
    public static final double DOUBLE_0_1 = 0.1;
    public static final int MIN_READ_INTERVAL = 100;
    /**
     * Set at the start of isValid so that addViolation can build messages without being passed the
     * context.
     */
    private ConstraintValidatorContext context;
    /**
     * Starts each call as true and is cleared by any addViolation call, so it is false once any
     * check fails.
     */
    private boolean isValid;

    @Override
    public void initialize(ValidCalibration constraintAnnotation) {

    }

    @Override
    public boolean isValid(CalibrationConfiguration calibrationConfiguration, ConstraintValidatorContext context) {
        this.context = context;
        // Only the specific messages from addViolation are reported, and the annotation's default
        // message is never shown. If no check fails, the method returns true and reports nothing.
        context.disableDefaultConstraintViolation();
        isValid = true;
        // The checks do not stop at the first failure, so one call can report several messages at
        // once.
        if (calibrationConfiguration.getParameterForceControl().getDisplayType() != DisplayParameter.DisplayType.ENUM) {
            addViolation("parameterForceControl must be of displayType ENUM.", calibrationConfiguration.getForceControlSetValue());
        }
        // Looks up the set value among the enum entries by name. An absent result means the name
        // matches no entry.
        if (!calibrationConfiguration.getParameterForceControl().getEnumValueWithName(calibrationConfiguration.getForceControlSetValue()).isPresent()) {
            addViolation("forceControlSetValue %s for parameter ForceControl is unknown.", calibrationConfiguration.getForceControlSetValue());
        }
        if (!calibrationConfiguration.getParameterForceControl().getEnumValueWithName(calibrationConfiguration.getForceControlResetValue()).isPresent()) {
            addViolation("forceControlResetValue %s for parameter ForceControl is unknown.", calibrationConfiguration.getForceControlResetValue());
        }
        if (calibrationConfiguration.getParameterForceControl().getEditable() == DisplayParameter.Editable.NO){
            addViolation("parameterForceControl must be editable.");
        }
        // A missing parameter and a non-number parameter produce the same single message.
        if ((calibrationConfiguration.getParameterWithCheckedLowerLimit() == null) ||
                (calibrationConfiguration.getParameterWithCheckedLowerLimit().getDisplayType() != DisplayParameter.DisplayType.NUMBER)){
            addViolation("For parameterWithCheckedLowerLimit an existing, number displayParameter needs to be specified," +
                    " in order to be able to check lower limit of dpActual before staring calibration. The lower limit is specified as minValue of parameterDpActualCalculated.");
        }
        if ((calibrationConfiguration.getParameterSampled() == null) || (calibrationConfiguration.getParameterSampled().getDisplayType() != DisplayParameter.DisplayType.NUMBER)){
            addViolation("For parameterSampled an existing displayParameter needs to be specified.");
        }
        // Runs only when the parameter is present, so a null parameterSampled is reported once, by
        // the check above.
        if (calibrationConfiguration.getParameterSampled() != null && calibrationConfiguration.getParameterSampled().getEditable() != DisplayParameter.Editable.NO){
            addViolation("parameterSampled must not be editable.");
        }

        if ((calibrationConfiguration.getParameterWritten() == null) || (calibrationConfiguration.getParameterWritten().getDisplayType() != DisplayParameter.DisplayType.NUMBER)){
            addViolation("For parameterWritten an existing, writeable number displayParameter needs to be specified.");
        }
        // The size test rejects both zero and two or more output properties.
        if (calibrationConfiguration.getParameterWritten() != null && calibrationConfiguration.getParameterWritten().getOutputDeviceProperties().size() != 1) {
            addViolation("DisplayParameter %s does not have exactlty one outputDeviceProperty.", calibrationConfiguration.getParameterWritten().getName());
        }
        if (calibrationConfiguration.getParameterWritten() != null && calibrationConfiguration.getParameterWritten().getEditable() == DisplayParameter.Editable.NO){
            addViolation("parameterWritten must be editable.");
        }
        // The isEmpty guard keeps iterator().next() from failing on an empty set, and only the
        // first property is inspected. For example, a factor of 0.1005 differs by 0.0005 and
        // passes, while 0.2 differs by 0.1 and fails.
        if (calibrationConfiguration.getParameterWritten() != null && !calibrationConfiguration.getParameterWritten().getOutputDeviceProperties().isEmpty()
                && Math.abs(calibrationConfiguration.getParameterWritten().getOutputDeviceProperties().iterator().next().getScalingFactor().doubleValue() - DOUBLE_0_1) > DOUBLE_0_001) {
            addViolation("OutputProperty %s of displayParameter %s is not scaled correctly (0.1).", calibrationConfiguration.getParameterWritten().getOutputDeviceProperties().iterator().next().getPropertyName(),  calibrationConfiguration.getParameterWritten().getName());
        }
        return isValid;
    }

    /**
     * Formats the message with String.format, marks the result invalid and adds the message as a
     * custom violation.
     */
    private void addViolation(String format, Object... args){
        isValid = false;
        String message = String.format(format, args);
        // Puts a backslash before each backslash, brace and dollar sign so that Bean Validation
        // interpolation keeps names such as "{x}" literal, giving "\{x\}".
        context.buildConstraintViolationWithTemplate(message.replaceAll("([\\\\{}$])", "\\\\$1")).addConstraintViolation();
    }

}
