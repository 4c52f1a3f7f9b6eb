/*
 * Checks that validateSteps without a server range accepts values up to the default steps max of
 * WorkflowConstraintsProvider. The max itself passes and max plus one returns an error message;
 * 300 also passes.
 */
package sh.hnet.comfychair.util

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

class ValidationUtilsTest {
    @Test
    fun theFormAcceptsWhatItsHintAllowsAndRefusesWhatIsPastIt() {
        // The hint of a steps field with no server range: the provider's default.
        val steps = WorkflowConstraintsProvider.DEFAULTS.getValue("steps")
        assertNull(ValidationUtils.validateSteps("300", null))
        assertNull(ValidationUtils.validateSteps(steps.max.toLong().toString(), null))
        assertNotNull(ValidationUtils.validateSteps((steps.max.toLong() + 1).toString(), null))
    }
}
