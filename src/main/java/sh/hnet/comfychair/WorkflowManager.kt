/*
 * Keeps the workflow library in memory: built-in raw resources, validated once at initialize, are
 * merged with the user workflows that private preferences hold as one JSON array, then marked
 * hidden or shown, sorted by name and announced through a version tick. Every library change
 * writes the user list and then reloads, so the in-memory list and workflowsVersion always follow
 * the saved state. Importing turns chosen node inputs into `{{key}}` placeholders and keeps their
 * old values as defaults. prepareWorkflow builds a job in fixed steps: custom fields, subgraph
 * flattening, per-server node edits, placeholder filling, muting of absent reference images, LoRA
 * insertion, then conversion to API form. initialize or ensureInitialized must run first, because
 * until then reloads do nothing and preferences are unreachable.
 */
package sh.hnet.comfychair

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.edit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.model.WorkflowDefaults
import sh.hnet.comfychair.storage.WorkflowValuesStorage
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.ModelSlot
import sh.hnet.comfychair.workflow.ComfyUiExporter
import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.TemplateKeyRegistry
import sh.hnet.comfychair.workflow.WorkflowGraphPreparation
import sh.hnet.comfychair.workflow.WorkflowParser
import sh.hnet.comfychair.workflow.WorkflowParser.Companion.MODE_BYPASS
import sh.hnet.comfychair.workflow.WorkflowParser.Companion.MODE_MUTE
import sh.hnet.comfychair.workflow.isLink

/**
 * The workflow library: the built-in workflows of res/raw and the user's own (private
 * preferences), in the app format (a `nodes` object of API-format nodes, beside `notes`, `groups`,
 * `subgraphs`, `customFields`, and `defaults`, the values the workflow brings for its fields).
 * The app fills a workflow through `{{key}}` placeholders ([prepareWorkflow]).
 */
object WorkflowManager {

    private const val TAG = "WorkflowManager"
    const val PREFS_NAME = "Workflows"
    /**
     * The stored value is one JSON array string of objects with id, name, description, type and
     * json; isEnabled is not stored here.
     */
    const val KEY_USER_WORKFLOWS = "user_workflows"
    /**
     * A string set of workflow ids, built-in or user, that reloadWorkflows marks as disabled.
     */
    private const val KEY_HIDDEN = "hidden_workflows"
    /**
     * The root field whose object maps placeholder keys to the workflow's own values; import
     * writes it, while export and getWorkflowDefaultsById read it.
     */
    const val DEFAULTS_KEY = "defaults"

    /**
     * Placeholders whose loader nodes prepareWorkflow mutes when the job supplies no file for
     * them.
     */
    private val OPTIONAL_IMAGES = setOf("reference_image_1", "reference_image_2")

    /** Built-in file name prefixes, longest first. */
    private val TYPE_PREFIXES = listOf(
        "iti_inpainting_" to WorkflowType.ITI_INPAINTING,
        "iti_editing_" to WorkflowType.ITI_EDITING,
        "tti_" to WorkflowType.TTI,
        "ttv_" to WorkflowType.TTV,
        "itv_" to WorkflowType.ITV,
        "v2v_" to WorkflowType.V2V,
    )

    /** The placeholders a workflow of each type must hold (and the editor's mapping must place). */
    val REQUIRED_PLACEHOLDERS = mapOf(
        WorkflowType.TTI to setOf("positive_text"),
        WorkflowType.TTV to setOf("positive_text"),
        WorkflowType.ITI_EDITING to setOf("image"),
        WorkflowType.ITI_INPAINTING to setOf("image"),
        WorkflowType.ITV to setOf("image"),
        WorkflowType.V2V to setOf("video"),
    )

    /**
     * The id is the raw resource field name for a built-in and "user_" plus a dashless UUID for a
     * user workflow.
     */
    data class Workflow(
        val id: String,
        val name: String,
        val description: String,
        val jsonContent: String,
        val type: WorkflowType,
        val isBuiltIn: Boolean,
        val isEnabled: Boolean = true,
    ) {
        // Parsed again from jsonContent on every access, since this is a getter and not a stored
        // field.
        val customFields: List<CustomField> get() = CustomFields.fieldsOf(jsonContent)
    }

    /**
     * The server names of a job's uploaded inputs. Inpainting sends the image with the mask as its
     * alpha channel, so the image is all it needs.
     */
    data class WorkflowImages(
        val imageFilename: String? = null,
        val referenceImage1Filename: String? = null,
        val referenceImage2Filename: String? = null,
        val videoFilename: String? = null,
    )

    /**
     * Null until initialize runs; prefs() and reloadWorkflows do nothing while it is null.
     */
    @SuppressLint("StaticFieldLeak") // the application context
    private var context: Context? = null

    /**
     * Always replaced as a whole list and never changed in place, so a reader on another thread
     * sees either the old list or the new one.
     */
    @Volatile
    private var workflows: List<Workflow> = emptyList()

    /** The built-in workflows, read once: the raw resources don't change while the app runs. */
    private var builtIns: List<Workflow> = emptyList()

    /**
     * Incremented on every reload, even when nothing changed, so collectors always get a new
     * value.
     */
    private val _workflowsVersion = MutableStateFlow(0L)

    /** Ticks on every change of the library. */
    val workflowsVersion: StateFlow<Long> = _workflowsVersion.asStateFlow()

    /**
     * Calling this again re-reads the built-ins and reloads; ensureInitialized skips it once a
     * context is held.
     */
    fun initialize(context: Context) {
        this.context = context.applicationContext
        builtIns = loadBuiltIns(context.applicationContext)
        reloadWorkflows()
    }

    fun ensureInitialized(context: Context) {
        if (this.context == null) initialize(context)
    }

    /**
     * Built-ins and user workflows are merged, any id in the hidden set becomes isEnabled=false,
     * and the result is sorted by name. For example, hiding a built-in "tti_x" keeps it in
     * getAllWorkflows but drops it from getEnabledWorkflowsByType.
     */
    fun reloadWorkflows() {
        if (context == null) return
        val hidden = prefs()?.getStringSet(KEY_HIDDEN, null).orEmpty()
        workflows = (builtIns + loadUserWorkflows())
            .map { if (it.id in hidden) it.copy(isEnabled = false) else it }
            .sortedWith(WorkflowNameComparator())
        _workflowsVersion.value++
    }

    fun getAllWorkflows(): List<Workflow> = workflows

    fun getWorkflowById(id: String): Workflow? = workflows.firstOrNull { it.id == id }

    fun getEnabledWorkflowsByType(type: WorkflowType): List<Workflow> =
        workflows.filter { it.type == type && it.isEnabled }

    /** Shows or hides a workflow in the generation screens. */
    fun setWorkflowEnabled(workflowId: String, enabled: Boolean) {
        // A missing set reads as empty. Using `hidden - workflowId` and `hidden + workflowId`
        // builds a new set rather than changing the instance that preferences returned.
        val hidden = prefs()?.getStringSet(KEY_HIDDEN, null).orEmpty()
        prefs()?.edit { putStringSet(KEY_HIDDEN, if (enabled) hidden - workflowId else hidden + workflowId) }
        reloadWorkflows()
    }

    // --- Loading and validation ---

    private fun prefs() = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reflects over every R.raw field. A file that cannot be read, or that fails
     * validateWorkflowFile (including a name without a type prefix), is left out. The type lookup
     * with `!!` cannot fail, because validation has already matched the prefix.
     */
    private fun loadBuiltIns(context: Context): List<Workflow> =
        R.raw::class.java.fields.mapNotNull { field ->
            val json = runCatching {
                // field.getInt(null) reads the static resource id from the generated R class.
                context.resources.openRawResource(field.getInt(null)).bufferedReader().use { it.readText() }
            }.getOrNull() ?: return@mapNotNull null
            val result = validateWorkflowFile(field.name, json)
            if (result != WorkflowValidationResult.Success) {
                DebugLogger.w(TAG, "Built-in workflow ${field.name} skipped: $result")
                return@mapNotNull null
            }
            // An empty or absent "name" falls back to the resource field name.
            val root = JSONObject(json)
            Workflow(
                id = field.name,
                name = root.optString("name").ifEmpty { field.name },
                description = root.optString("description"),
                jsonContent = json,
                type = typeOfFileName(field.name)!!,
                isBuiltIn = true,
            )
        }

    /**
     * A missing or unparseable preference yields an empty list. Entries that are not objects, or
     * whose type is not a WorkflowType name, are dropped; user workflows are not validated again
     * here.
     */
    private fun loadUserWorkflows(): List<Workflow> {
        val array = runCatching { JSONArray(prefs()?.getString(KEY_USER_WORKFLOWS, null) ?: "[]") }
            .getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { i ->
            val entry = array.optJSONObject(i) ?: return@mapNotNull null
            // valueOf throws on an unknown or empty name, and runCatching turns that into a
            // skipped entry.
            val type = runCatching { WorkflowType.valueOf(entry.optString("type")) }.getOrNull() ?: return@mapNotNull null
            Workflow(
                id = entry.optString("id"),
                name = entry.optString("name"),
                description = entry.optString("description"),
                jsonContent = entry.optString("json"),
                type = type,
                isBuiltIn = false,
            )
        }
    }

    /**
     * Replaces the whole stored array with this list; callers pass the full user list, built from
     * userWorkflows(), with their change applied.
     */
    private fun saveUserWorkflows(userWorkflows: List<Workflow>) {
        val array = JSONArray()
        userWorkflows.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                    .put("type", it.type.name).put("json", it.jsonContent),
            )
        }
        // commit = true writes synchronously, so the reload that follows reads the new array.
        prefs()?.edit(commit = true) { putString(KEY_USER_WORKFLOWS, array.toString()) }
        reloadWorkflows()
    }

    /**
     * Taken from the last reload and not from preferences, so every change builds on the in-memory
     * state.
     */
    private fun userWorkflows() = workflows.filterNot { it.isBuiltIn }

    private fun typeOfFileName(name: String): WorkflowType? =
        TYPE_PREFIXES.firstOrNull { name.startsWith(it.first) }?.second

    /** Checks a built-in workflow file: its name gives the type, then [validateWorkflow]. */
    fun validateWorkflowFile(fileName: String, json: String): WorkflowValidationResult {
        // A file name matching no prefix fails before the JSON is even parsed.
        val type = typeOfFileName(fileName)
            ?: return WorkflowValidationResult.InvalidFilename("$fileName names no workflow type")
        return validateWorkflow(json, type)
    }

    /**
     * Checks an app-format workflow: it parses, holds a `nodes` object whose nodes each have a
     * `class_type` and `inputs`, and the placeholders its [type] needs.
     */
    fun validateWorkflow(json: String, type: WorkflowType): WorkflowValidationResult {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            // A parse error reports its message, or an empty string when the exception has none.
            return WorkflowValidationResult.InvalidJson(e.message ?: "")
        }
        val nodes = root.optJSONObject("nodes") ?: return WorkflowValidationResult.MissingKeys(listOf("nodes"))
        // Each node lacking a field adds an "id.field" entry. For example, node "3" without inputs
        // gives "3.inputs", and a node that is not an object gives both "3.class_type" and
        // "3.inputs".
        val missingKeys = nodes.keys().asSequence().flatMap { id ->
            val node = nodes.optJSONObject(id)
            listOf("class_type", "inputs").filter { node?.has(it) != true }.map { "$id.$it" }
        }.toList()
        if (missingKeys.isNotEmpty()) return WorkflowValidationResult.MissingKeys(missingKeys)
        // Placeholders are collected after subgraphs are flattened, so a `{{key}}` inside a
        // subgraph counts.
        val placeholders = placeholdersOf(nodesOf(Subgraphs.flatten(root)))
        // For example, a TTI workflow without `{{positive_text}}` gets
        // MissingPlaceholders(["positive_text"]).
        val missing = REQUIRED_PLACEHOLDERS.getValue(type).filterNot { it in placeholders }
        if (missing.isNotEmpty()) return WorkflowValidationResult.MissingPlaceholders(missing)
        return WorkflowValidationResult.Success
    }

    // --- Library changes ---

    /**
     * Adds an imported workflow (app or API format). Each of [fieldMappings] (field key to node id
     * and input) turns that input into `{{key}}`, its old value becoming the field's default;
     * [customFields] put their placeholders on their targets. With [replacing], the user workflow of
     * that id is replaced, its place and shown state kept.
     */
    fun addUserWorkflowWithMapping(
        name: String,
        description: String,
        jsonContent: String,
        type: WorkflowType,
        fieldMappings: Map<String, Pair<String, String>>,
        customFields: List<CustomField>,
        replacing: String? = null,
    ): Result<Workflow> = runCatching {
        // Because the body runs inside runCatching, this require and every later throw come back
        // as Result.failure and nothing is saved.
        require(name.isNotBlank()) { "Workflow name is empty" }
        val parsed = JSONObject(jsonContent)
        // An API-format prompt is the node table itself.
        val root = if (parsed.optJSONObject("nodes") != null) parsed else JSONObject().put("nodes", parsed)
        val nodes = root.getJSONObject("nodes")
        // Defaults the workflow already has are kept; a mapped field overwrites its own key.
        val defaults = root.optJSONObject(DEFAULTS_KEY) ?: JSONObject()
        for ((key, target) in fieldMappings) {
            // A mapping to a node id that does not exist, or to a node without inputs, fails the
            // whole import.
            val inputs = nodes.optJSONObject(target.first)?.optJSONObject("inputs")
                ?: throw IllegalArgumentException("No node ${target.first} for field $key")
            val old = inputs.opt(target.second)
            // The old value becomes the field default only when it is a plain value: links and
            // values that TemplateKeyRegistry treats as app-managed are not kept. For example,
            // mapping steps to ("3", "steps") where the value is 20 stores defaults.steps = 20 and
            // sets the input to "{{steps}}".
            if (old != null && !isLink(old) && !TemplateKeyRegistry.isAppManagedValue(old)) defaults.put(key, old)
            inputs.put(target.second, "{{$key}}")
        }
        root.put(DEFAULTS_KEY, defaults)
        // CustomFields.place receives both the new fields and those the root held before this
        // import.
        CustomFields.place(nodes, customFields, CustomFields.fromJson(root.optJSONArray(CustomFields.FIELDS_KEY)))
        // With no custom fields the key is removed entirely, rather than being stored as an empty
        // array.
        if (customFields.isEmpty()) root.remove(CustomFields.FIELDS_KEY) else root.put(CustomFields.FIELDS_KEY, CustomFields.toJson(customFields))
        val json = root.toString()
        val result = validateWorkflow(json, type)
        // The rewritten JSON must pass the same checks as any workflow; the failure message is the
        // result's toString.
        require(result == WorkflowValidationResult.Success) { result.toString() }
        // Replacing reuses the old id, so the hidden set and anything keyed by the id keep
        // applying.
        val workflow = Workflow(replacing ?: newId(), name.trim(), description.trim(), json, type, isBuiltIn = false)
        // A replaced workflow keeps its place in the list.
        val kept = userWorkflows().map { if (it.id == replacing) workflow.copy(isEnabled = it.isEnabled) else it }
        // When no user workflow has that id (no replacing id, or an unknown one), the workflow is
        // appended.
        saveUserWorkflows(if (kept.any { it.id == workflow.id }) kept else kept + workflow)
        DebugLogger.i(TAG, "Added workflow ${Obfuscator.workflowName(workflow.name)}")
        workflow
    }

    /** A user copy of any workflow, under [name]. */
    fun duplicateWorkflow(workflowId: String, name: String, description: String): Result<Workflow> = runCatching {
        // The source may be a built-in; the copy takes its JSON unchanged under a fresh id, and
        // starts enabled.
        val source = getWorkflowById(workflowId) ?: throw IllegalArgumentException("No workflow $workflowId")
        require(name.isNotBlank()) { "Workflow name is empty" }
        val copy = source.copy(id = newId(), name = name.trim(), description = description.trim(), isBuiltIn = false, isEnabled = true)
        saveUserWorkflows(userWorkflows() + copy)
        copy
    }

    /** Renames and re-describes a user workflow; false for a built-in or unknown one. */
    fun updateUserWorkflowMetadata(workflowId: String, name: String, description: String): Boolean {
        // Built-ins and unknown ids return false; a blank name also returns false without writing.
        val workflow = getWorkflowById(workflowId)?.takeUnless { it.isBuiltIn } ?: return false
        if (name.isBlank()) return false
        saveUserWorkflows(userWorkflows().map {
            if (it.id == workflow.id) it.copy(name = name.trim(), description = description.trim()) else it
        })
        return true
    }

    /** Deletes a user workflow; built-ins can't be deleted (false). */
    fun deleteUserWorkflow(workflowId: String): Boolean {
        // Only user workflows can be removed here, so a built-in id returns false.
        val workflow = getWorkflowById(workflowId)?.takeUnless { it.isBuiltIn } ?: return false
        saveUserWorkflows(userWorkflows().filterNot { it.id == workflow.id })
        return true
    }

    fun clearAllUserWorkflows() {
        // Saving an empty list also reloads, leaving only the built-ins.
        saveUserWorkflows(emptyList())
    }

    /**
     * A "user_" prefix followed by 32 hex characters.
     */
    private fun newId() = "user_" + UUID.randomUUID().toString().replace("-", "")

    // --- Export ---

    /** The app format, with the name and description. */
    fun exportWorkflowInternal(workflowId: String): Result<String> = runCatching {
        val workflow = getWorkflowById(workflowId) ?: throw IllegalArgumentException("No workflow $workflowId")
        // The stored JSON's own name and description fields are overwritten with the library's
        // values; the output is indented by 2.
        JSONObject(workflow.jsonContent).put("name", workflow.name).put("description", workflow.description).toString(2)
    }

    /** ComfyUI's API format: subgraphs flattened, each placeholder given its workflow default. */
    fun exportWorkflowToComfyUIFormat(workflowId: String): Result<String> = runCatching {
        val workflow = getWorkflowById(workflowId) ?: throw IllegalArgumentException("No workflow $workflowId")
        // Custom fields are applied with no user values, and the subgraphs are flattened, before
        // filling.
        val root = Subgraphs.flatten(JSONObject(CustomFields.apply(workflow.jsonContent, workflow.customFields, emptyMap())))
        val nodes = nodesOf(root)
        val defaults = root.optJSONObject(DEFAULTS_KEY) ?: JSONObject()
        // Each placeholder whose key has a default gets that value; a placeholder without a
        // default stays as its `{{key}}` text. toApi then drops muted nodes and routes around
        // bypassed ones.
        fill(nodes, defaults.keys().asSequence().associateWith { defaults.get(it) })
        toApi(nodes).toString(2)
    }

    /** ComfyUI's saved (UI) format; needs the server's node definitions for the widget order. */
    fun exportWorkflowToComfyUIUiFormat(workflowId: String): Result<String> = runCatching {
        val workflow = getWorkflowById(workflowId) ?: throw IllegalArgumentException("No workflow $workflowId")
        val registry = ConnectionManager.nodeTypeRegistry
        // A registry without definitions makes check throw, which becomes Result.failure.
        check(registry.isPopulated) { "Node definitions are not loaded" }
        ComfyUiExporter(registry::getNodeDefinition) { level -> WorkflowGraphPreparation.levelPositions(level, registry) }
            .export(JSONObject(workflow.jsonContent)).toString(2)
    }

    /** The node types a workflow uses once its subgraphs are inlined. */
    fun extractClassTypes(json: String): Result<Set<String>> = runCatching {
        WorkflowParser(true).parse(json).nodes.map { it.classType }.toSet()
    }

    // --- Reading a workflow's fields ---

    private fun flattenedNodes(workflowId: String): JSONObject? =
        getWorkflowById(workflowId)?.let { runCatching { nodesOf(Subgraphs.flatten(JSONObject(it.jsonContent))) }.getOrNull() }

    /**
     * An app-format root yields its nodes object; anything else is taken to be the node table
     * itself.
     */
    private fun nodesOf(root: JSONObject): JSONObject = root.optJSONObject("nodes") ?: root

    /**
     * A LinkedHashSet keeps the first-seen order and collapses a key used by several inputs into
     * one entry.
     */
    private fun placeholdersOf(nodes: JSONObject): Set<String> =
        inputsWhere(nodes) { _, _, value -> TemplateKeyRegistry.keyOf(value) != null }
            .mapTo(LinkedHashSet()) { (node, input) -> TemplateKeyRegistry.keyOf(node.getJSONObject("inputs").opt(input))!! }

    /** Every (node, input) of [nodes] whose value passes [test]. */
    private fun inputsWhere(nodes: JSONObject, test: (String, JSONObject, Any?) -> Boolean): List<Pair<JSONObject, String>> =
        nodes.keys().asSequence().toList().flatMap { id ->
            val node = nodes.optJSONObject(id) ?: return@flatMap emptyList()
            // Nodes that are not objects or have no inputs are skipped. The pairs refer to the
            // live JSONObjects, so callers change the graph through them.
            val inputs = node.optJSONObject("inputs") ?: return@flatMap emptyList()
            // The matches are collected into a list before returning, so callers can rewrite
            // inputs while they iterate over the pairs.
            inputs.keys().asSequence().filter { test(id, node, inputs.opt(it)) }.map { node to it }.toList()
        }

    /**
     * Empty when the workflow is unknown or its JSON cannot be flattened.
     */
    fun getWorkflowPlaceholders(workflowId: String): Set<String> = flattenedNodes(workflowId)?.let(::placeholdersOf).orEmpty()

    fun getWorkflowDefaultsById(workflowId: String): WorkflowDefaults? {
        val json = getWorkflowById(workflowId)?.jsonContent ?: return null
        // Null when there is no such workflow, its JSON does not parse, or it has no defaults
        // object.
        val defaults = runCatching { JSONObject(json).optJSONObject(DEFAULTS_KEY) }.getOrNull() ?: return null
        // str turns any present value into text through optString; int and float accept only JSON
        // numbers, so a quoted "20" gives null.
        fun str(key: String) = if (defaults.has(key)) defaults.optString(key) else null
        fun int(key: String) = defaults.opt(key).let { (it as? Number)?.toInt() }
        fun float(key: String) = defaults.opt(key).let { (it as? Number)?.toFloat() }
        return WorkflowDefaults(
            negativePrompt = str("negative_text"), width = int("width"), height = int("height"),
            megapixels = float("megapixels"), length = int("length"), frameRate = int("frame_rate"),
            steps = int("steps"), cfg = float("cfg"), samplerName = str("sampler_name"), scheduler = str("scheduler"),
            seed = (defaults.opt("seed") as? Number)?.toLong(), denoise = float("denoise"), batchSize = int("batch_size"),
            upscaleMethod = str("upscale_method"), scaleBy = float("scale_by"), stopAtClipLayer = int("stop_at_clip_layer"),
        )
    }

    /**
     * The choices the server offers for the input that holds `{{key}}` in this workflow (e.g. the
     * UNets its loader takes), or null when unknown.
     */
    fun getNodeSpecificOptionsForField(workflowId: String, key: String): List<String>? =
        if (ConnectionManager.nodeTypeRegistry.isPopulated) getInputDefinitionForField(workflowId, key)?.options else null

    /** The declaration of the input that holds `{{key}}` in this workflow, or null when unknown. */
    fun getInputDefinitionForField(workflowId: String, key: String): InputDefinition? {
        // The first input, in JSON key order, whose value is exactly `{{key}}` decides which
        // node's declaration is returned.
        val nodes = flattenedNodes(workflowId) ?: return null
        val (node, input) = inputsWhere(nodes) { _, _, value -> TemplateKeyRegistry.keyOf(value) == key }.firstOrNull()
            ?: return null
        return ConnectionManager.nodeTypeRegistry.getInputDefinition(node.optString("class_type"), input)
    }

    // --- Preparing a job ---

    /**
     * The API-format graph that POST /prompt takes for [workflowId], filled from [params]: the
     * placeholders, custom fields, the node values edited for this server, the LoRA chains (loader
     * nodes inserted behind each model loader) and the uploaded [images]. Null when the workflow
     * is unknown or can't be read.
     */
    fun prepareWorkflow(
        workflowId: String,
        params: GenerationParams,
        images: WorkflowImages = WorkflowImages(),
    ): String? {
        val workflow = getWorkflowById(workflowId) ?: return null
        return try {
            // Custom fields go in before flattening, so fields placed inside subgraphs reach the
            // flat table.
            val withFields = CustomFields.apply(workflow.jsonContent, workflow.customFields, params.customValues)
            val nodes = nodesOf(Subgraphs.flatten(JSONObject(withFields)))
            // The user's per-server edits come before the fill; they skip links and app-managed
            // values.
            applyNodeEdits(nodes, workflowId)
            // Each chain goes behind the first model loader holding its placeholder, found before
            // the fill removes the placeholders.
            val registry = ConnectionManager.nodeTypeRegistry
            // Each chain's anchor is the first node holding one of its keys whose output 0 is
            // MODEL or of unknown type. For example, a CheckpointLoaderSimple holding
            // `{{ckpt_name}}` anchors params.loraChain. A chain with no matching node is dropped
            // here, and an empty chain is kept but inserts nothing.
            val chains = listOf(
                listOf("ckpt_name", "unet_name") to params.loraChain,
                listOf("highnoise_unet_name") to params.highnoiseLoraChain,
                listOf("lownoise_unet_name") to params.lownoiseLoraChain,
            ).mapNotNull { (keys, chain) ->
                inputsWhere(nodes) { _, _, value -> TemplateKeyRegistry.keyOf(value) in keys }.map { it.first }
                    .firstOrNull { registry.getOutputType(it.optString("class_type"), 0).let { type -> type == null || type == "MODEL" } }
                    ?.let { it to chain }
            }
            // Keys missing from the values map keep their `{{key}}` text.
            fill(nodes, valuesOf(params, images))
            // A reference image not given leaves its loader out, and the input it feeds empty.
            inputsWhere(nodes) { _, _, value -> TemplateKeyRegistry.keyOf(value) in OPTIONAL_IMAGES }
                .forEach { (node, _) -> node.put("mode", MODE_MUTE) }
            // LoRA loaders are added after the fill and the muting, so their literal inputs are
            // never treated as placeholders.
            chains.forEach { (anchor, chain) -> insertLoraChain(nodes, anchor, chain) }
            toApi(nodes).toString()
        } catch (e: Exception) {
            // Any failure in these steps is logged and turned into null.
            DebugLogger.e(TAG, "Failed to prepare workflow: ${Obfuscator.error(e)}")
            null
        }
    }

    /**
     * Text fields are always put, even when empty. Numeric fields are put only when their trimmed
     * text parses: " 512 " becomes 512, while "" or "abc" leaves that placeholder unfilled.
     */
    private fun valuesOf(p: GenerationParams, images: WorkflowImages): Map<String, Any> = buildMap {
        put("positive_text", p.positivePrompt)
        put("negative_text", p.negativePrompt)
        put("sampler_name", p.sampler)
        put("scheduler", p.scheduler)
        put("upscale_method", p.upscaleMethod)
        listOf("width" to p.width, "height" to p.height, "length" to p.length, "frame_rate" to p.fps,
            "steps" to p.steps, "batch_size" to p.batchSize, "stop_at_clip_layer" to p.stopAtClipLayer)
            .forEach { (key, text) -> text.trim().toIntOrNull()?.let { put(key, it) } }
        listOf("cfg" to p.cfg, "denoise" to p.denoise, "megapixels" to p.megapixels, "scale_by" to p.scaleBy)
            .forEach { (key, text) -> text.trim().toDoubleOrNull()?.let { put(key, it) } }
        p.seed.trim().toLongOrNull()?.let { put("seed", it) }
        // A model slot's placeholder is filled only when something is selected in it.
        ModelSlot.entries.forEach { slot -> p.selection(slot).takeIf { it.isNotEmpty() }?.let { put(slot.placeholder, it) } }
        images.imageFilename?.let { put("image", it) }
        images.referenceImage1Filename?.let { put("reference_image_1", it) }
        images.referenceImage2Filename?.let { put("reference_image_2", it) }
        images.videoFilename?.let { put("video", it) }
    }

    /** Replaces each input that is exactly `{{key}}` with [values]`[key]`, when it has one. */
    private fun fill(nodes: JSONObject, values: Map<String, Any>) {
        // Only an input equal to a placeholder whose key is in values is replaced; the value keeps
        // its type, so width becomes a JSON number and not text.
        inputsWhere(nodes) { _, _, value -> TemplateKeyRegistry.keyOf(value) in values }.forEach { (node, input) ->
            val inputs = node.getJSONObject("inputs")
            inputs.put(input, values.getValue(TemplateKeyRegistry.keyOf(inputs.opt(input))!!))
        }
    }

    /** The node values the user edited for this workflow on the current server. */
    private fun applyNodeEdits(nodes: JSONObject, workflowId: String) {
        // No context, no current server, no saved edits or unparseable edits each leave the graph
        // as it is.
        val context = context ?: return
        val serverId = ConnectionManager.currentServerId ?: return
        // Edits are stored per server and per workflow as JSON keyed by node id, then by input
        // name.
        val edits = WorkflowValuesStorage(context).loadValues(serverId, workflowId)?.nodeAttributeEdits
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        for (nodeId in edits.keys()) {
            // Edits for node ids that are not in the flattened graph are ignored.
            val inputs = nodes.optJSONObject(nodeId)?.optJSONObject("inputs") ?: continue
            val values = edits.optJSONObject(nodeId) ?: continue
            for (input in values.keys()) {
                val old = inputs.opt(input)
                // A link or an app-managed value is never overwritten, so an edit cannot break a
                // connection or replace a placeholder.
                if (!isLink(old) && !TemplateKeyRegistry.isAppManagedValue(old)) inputs.put(input, values.get(input))
            }
        }
    }

    /**
     * Puts one LoRA loader per [chain] entry behind [anchor]'s model output (and its CLIP output,
     * for a checkpoint loader), in chain order, and moves the anchor's consumers to the last one.
     */
    private fun insertLoraChain(nodes: JSONObject, anchor: JSONObject, chain: List<LoraSelection>) {
        if (chain.isEmpty()) return
        // The anchor's id is found by identity, since the caller holds the node object and not its
        // key.
        val anchorId = nodes.keys().asSequence().firstOrNull { nodes.optJSONObject(it) === anchor } ?: return
        // Only CheckpointLoaderSimple gets CLIP-aware loaders, and only for it is output 1 treated
        // as CLIP.
        val withClip = anchor.optString("class_type") == "CheckpointLoaderSimple"
        // Consumers are collected before any loader is added, so the new loaders' own links to the
        // anchor are not rewired.
        val consumers = inputsWhere(nodes) { _, _, value ->
            isLink(value) && (value as JSONArray).getString(0) == anchorId && (value.getInt(1) == 0 || withClip && value.getInt(1) == 1)
        }
        var source = anchorId
        // New ids continue after the highest numeric id. For example, nodes "3", "8" and "12" with
        // a two-LoRA chain get "13" and "14".
        var nextId = (nodes.keys().asSequence().mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1
        for (lora in chain) {
            val inputs = JSONObject()
                .put("model", JSONArray().put(source).put(0))
                .put("lora_name", lora.name)
                .put("strength_model", lora.strength.toDouble())
            if (withClip) inputs.put("clip", JSONArray().put(source).put(1)).put("strength_clip", lora.strength.toDouble())
            val id = (nextId++).toString()
            nodes.put(id, JSONObject().put("class_type", if (withClip) "LoraLoader" else "LoraLoaderModelOnly").put("inputs", inputs))
            // Each loader feeds the next one, so the chain runs in list order from the anchor.
            source = id
        }
        consumers.forEach { (node, input) ->
            val inputs = node.getJSONObject("inputs")
            // The consumer keeps its output slot: ["4", 1] becomes ["14", 1], which is
            // LoraLoader's CLIP output.
            inputs.put(input, JSONArray().put(source).put(inputs.getJSONArray(input).getInt(1)))
        }
    }

    /**
     * The API form of a flattened node table: muted nodes are dropped, a bypassed node's consumers
     * take its input of the same type (the first linked input when the type is unknown).
     */
    private fun toApi(nodes: JSONObject): JSONObject {
        val registry = ConnectionManager.nodeTypeRegistry
        // A missing node reads as mode 0, so a link to an unknown id passes through unchanged.
        fun mode(id: String) = nodes.optJSONObject(id)?.optInt("mode", 0) ?: 0
        fun resolve(link: JSONArray, depth: Int): JSONArray? {
            val id = link.getString(0)
            return when {
                // Past depth 32, or when it reaches a muted node, the link resolves to null and
                // the consumer's input is left out.
                depth > 32 || mode(id) == MODE_MUTE -> null
                mode(id) != MODE_BYPASS -> link
                else -> {
                    val node = nodes.getJSONObject(id)
                    val classType = node.optString("class_type")
                    // For example, a KSampler's model link ["10", 0] to a bypassed LoraLoader
                    // takes the LoraLoader's first linked input of type MODEL, ["4", 0], and
                    // resolves that in turn.
                    val type = registry.getOutputType(classType, link.getInt(1))
                    val inputs = node.optJSONObject("inputs") ?: JSONObject()
                    inputs.keys().asSequence()
                        .filter { isLink(inputs.opt(it)) }
                        .firstOrNull { type == null || registry.getInputType(classType, it) == type }
                        ?.let { resolve(inputs.getJSONArray(it), depth + 1) }
                }
            }
        }
        val api = JSONObject()
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            // Muted and bypassed nodes are not emitted; their consumers were rerouted or emptied
            // through resolve.
            if (mode(id) == MODE_MUTE || mode(id) == MODE_BYPASS) continue
            val inputs = JSONObject()
            node.optJSONObject("inputs")?.let { source ->
                for (name in source.keys()) {
                    val value = source.get(name)
                    if (isLink(value)) resolve(value as JSONArray, 0)?.let { inputs.put(name, it) } else inputs.put(name, value)
                }
            }
            // Only class_type, the resolved inputs and a non-empty _meta title are kept; mode and
            // every other field are dropped.
            val out = JSONObject().put("class_type", node.optString("class_type")).put("inputs", inputs)
            node.optJSONObject("_meta")?.optString("title")?.takeIf { it.isNotEmpty() }?.let {
                out.put("_meta", JSONObject().put("title", it))
            }
            api.put(id, out)
        }
        return api
    }
}
