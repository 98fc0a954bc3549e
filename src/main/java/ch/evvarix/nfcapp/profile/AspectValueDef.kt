package ch.evvarix.nfcapp.profile

/** A pair of aspect name and feature name, e.g. ("default", "basetype"). */
typealias AspectValueDef = Pair<String, String>
