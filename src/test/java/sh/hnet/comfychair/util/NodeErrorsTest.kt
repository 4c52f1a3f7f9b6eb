/*
 * Checks NodeErrors.describe on a node_errors JSON object. It produces one line per distinct
 * error: the class type, the input name in parentheses, and the details after a dash only when
 * withDetails is true.
 */
package sh.hnet.comfychair.util

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NodeErrorsTest {
    @Test
    fun describesEachErrorOnceWithItsInputAndDetails() {
        val errors = JSONObject(
            """{"3": {"class_type": "KSampler", "errors": [
                   {"message": "Value too high", "details": "steps 500 > 100", "extra_info": {"input_name": "steps"}},
                   {"message": "Value too high", "details": "steps 500 > 100", "extra_info": {"input_name": "steps"}},
                   {"message": "", "details": "missing model"}]},
                "7": {"class_type": "", "errors": []}}"""
        )
        // The repeated error appears once, an empty message falls back to its details, and node 7,
        // with no class type and no errors, is listed as "Node 7".
        assertEquals(
            listOf("KSampler (steps): Value too high – steps 500 > 100", "KSampler: missing model", "Node 7"),
            NodeErrors.describe(errors, withDetails = true),
        )
        assertEquals("KSampler (steps): Value too high", NodeErrors.describe(errors).first())
        assertEquals(emptyList<String>(), NodeErrors.describe(null))
    }
}
