/*
 * Collects translated strings, display parameters and workflow configurations in two stages. The
 * add calls queue items as pending, and registerSource moves that queue into name-keyed maps
 * tagged with the given file name. The first item under a name wins, and later ones are only noted
 * in a per-kind duplicate map. Lookups check registered items before pending ones, so an item can
 * be found before its source is registered. Every public method is synchronized on the instance.
 */
package ch.evvarix.nfcapp.model.ui

/**
 * Registry for parameters, strings, built in units and workflow configurations.
 *
 * @param unitTranslationProvider Is needed to retrieve the built in unit strings
 */
class UiDataRegistry constructor(private val unitTranslationProvider: UnitTranslationProvider) {

    /**
     * Registered items per name, each with the file it came from; registerSource never replaces an
     * existing entry.
     */
    private val stringsByName: MutableMap<String, RegistryData<TranslatedString>> = hashMapOf()
    private val parametersByName: MutableMap<String, RegistryData<DisplayParameter>> = hashMapOf()
    private val workflowsByName: MutableMap<String, RegistryData<ConfigurableWorkflowConfiguration>> = hashMapOf()

    /**
     * Names seen more than once, mapped to every source in arrival order, starting with the source
     * that won.
     */
    private val stringDuplicates: MutableMap<String, MutableList<String>> = hashMapOf()
    private val parameterDuplicates: MutableMap<String, MutableList<String>> = hashMapOf()
    private val workflowDuplicates: MutableMap<String, MutableList<String>> = hashMapOf()
    /**
     * Items added since the last registerSource; they have no source until that call assigns one.
     */
    private val pendingStrings: MutableList<TranslatedString> = ArrayList()
    private val pendingParameters: MutableList<DisplayParameter> = ArrayList()
    private val pendingWorkflows: MutableList<ConfigurableWorkflowConfiguration> = ArrayList()

    private fun registerStrings(fileName: String) {
        for (string in pendingStrings) {
            val stringName = string.name
            // Strings without a name cannot be keyed and are skipped silently.
            if(stringName == null)
                continue
            val existing = stringsByName[stringName]
            if (existing != null) {
                // A name repeated within one batch is also a duplicate and is listed with the same
                // file name twice.
                recordDuplicate(stringName, fileName, existing.source, stringDuplicates)
                continue
            }
            stringsByName[stringName] = RegistryData(string, fileName)
        }
    }

    private fun registerParameters(fileName: String) {
        for (parameter in pendingParameters) {
            // Unlike strings, a parameter must have a name, and a null one throws here.
            val parameterName = parameter.name!!
            val existing = parametersByName[parameterName]
            if (existing != null) {
                recordDuplicate(parameterName, fileName, existing.source, parameterDuplicates)
                continue
            }
            parametersByName[parameterName] = RegistryData(parameter, fileName)
        }
    }

    private fun registerWorkflows(fileName: String) {
        for (workflow in pendingWorkflows) {
            val workflowConfigurationName = workflow.name
            val existing = workflowsByName[workflowConfigurationName]
            if (existing != null) {
                recordDuplicate(workflowConfigurationName, fileName, existing.source, workflowDuplicates)
                continue
            }
            workflowsByName[workflowConfigurationName] = RegistryData(workflow, fileName)
        }
    }

    private fun loadBuiltInUnits() {
        for (string in unitTranslationProvider.allTranslatedStrings) {
            val internalUnitName = string.name!!
            // Written straight into the map rather than through the pending queue, so these
            // entries carry the source "built in unit", and a file that later defines a string
            // with a unit's name is recorded as its duplicate.
            stringsByName[internalUnitName] = RegistryData(string, "built in unit")
        }
    }

    private fun recordDuplicate(
        name: String,
        newSource: String,
        originalSource: String,
        duplicateList: MutableMap<String, MutableList<String>>
    ) {
        // Example: string X from file a, then b, then c gives [a, b] after b and [a, b, c] after
        // c; the original source is added only on the first collision.
        if (duplicateList.contains(name)) {
            duplicateList[name]!!.add(newSource)
        } else {
            duplicateList[name] = mutableListOf(originalSource, newSource)
        }
    }

    @Synchronized
    fun addParameter(parameter: DisplayParameter) {
        pendingParameters.add(parameter)
    }

    @Synchronized
    fun addString(string: TranslatedString) {
        pendingStrings.add(string)
    }

    @Synchronized
    fun addWorkflow(workflow: ConfigurableWorkflowConfiguration) {
        pendingWorkflows.add(workflow)
    }

    @Synchronized
    fun reset() {
        stringsByName.clear()
        parametersByName.clear()
        workflowsByName.clear()
        stringDuplicates.clear()
        parameterDuplicates.clear()
        workflowDuplicates.clear()
        pendingStrings.clear()
        pendingParameters.clear()
        pendingWorkflows.clear()
        // Runs after the clears, so the unit strings are the only entries until the next
        // registerSource.
        loadBuiltInUnits()
    }

    @Synchronized
    fun findWorkflow(name: String): ConfigurableWorkflowConfiguration? {
        // A registered item shadows a pending one of the same name, and among pending items the
        // earliest added is returned.
        return workflowsByName[name]?.obj ?: pendingWorkflows.firstOrNull { it.name == name }
    }

    @Synchronized
    fun getWorkflowDuplicates(): Map<String, List<String>> {
        return workflowDuplicates
    }

    @Synchronized
    fun findParameter(name: String): DisplayParameter? {
        return parametersByName[name]?.obj ?: pendingParameters.firstOrNull { it.name == name }
    }

    @Synchronized
    fun getParameterDuplicates(): Map<String, List<String>> {
        return parameterDuplicates
    }

    @Synchronized
    fun findString(name: String): TranslatedString? {
        return stringsByName[name]?.obj ?: pendingStrings.firstOrNull { it.name == name }
    }

    @Synchronized
    fun getStringDuplicates(): Map<String, List<String>> {
        return stringDuplicates
    }

    @Synchronized
    fun registerSource(fileName: String) {
        // Strings, parameters and workflows are registered in that order, and the queues are
        // cleared only afterwards, so each queued item is registered once.
        registerStrings(fileName)
        registerParameters(fileName)
        registerWorkflows(fileName)
        pendingStrings.clear()
        pendingParameters.clear()
        pendingWorkflows.clear()
    }

    data class RegistryData<T> constructor(val obj: T, val source: String)
}
