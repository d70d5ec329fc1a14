/*
 * Holds one update record: version number, install mode, download url and description. Creation
 * time, id, product type and system type are private and are set only through the constructor.
 * They still count in equals, hashCode and toString, so two records with the same public fields
 * can differ.
 */
package app.update

class SystemVersion {
    private var created = ""
    var describe: String
    private var id = 0
    var mode = 0
    private var productType = 0
    private var systemType = 0
    var systemVersion: Int
    var url: String

    /**
     * Private fields keep their initializers, an empty string and zeros, so this matches the
     * defaulted constructor called with no arguments.
     */
    constructor() {
        systemVersion = 0
        describe = ""
        url = ""
    }

    /**
     * Every parameter has a default, so callers such as ApkInstaller.parseVersion pass only the
     * named fields they have.
     */
    constructor(
        created: String = "",
        describe: String = "",
        id: Int = 0,
        mode: Int = 0,
        productType: Int = 0,
        systemType: Int = 0,
        systemVersion: Int = 0,
        url: String = ""
    ) {
        this.created = created
        this.describe = describe
        this.id = id
        this.mode = mode
        this.productType = productType
        this.systemType = systemType
        this.systemVersion = systemVersion
        this.url = url
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemVersion) return false
        if (created != other.created) return false
        if (describe != other.describe) return false
        if (id != other.id) return false
        if (mode != other.mode) return false
        if (productType != other.productType) return false
        if (systemType != other.systemType) return false
        if (systemVersion != other.systemVersion) return false
        if (url != other.url) return false
        return true
    }

    /**
     * Fields are folded in declaration order with multiplier 31, and Int fields add their value
     * directly; for example, with all defaults and systemVersion 3, the hash is 0 up to
     * systemType, then 3, then 3*31+0 = 93 after the empty url.
     */
    override fun hashCode(): Int {
        var result = created.hashCode()
        result = result * 31 + describe.hashCode()
        result = result * 31 + id
        result = result * 31 + mode
        result = result * 31 + productType
        result = result * 31 + systemType
        result = result * 31 + systemVersion.hashCode()
        result = result * 31 + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "SystemVersion(created=$created, describe=$describe, id=$id, mode=$mode, productType=$productType, systemType=$systemType, systemVersion=$systemVersion, url=$url)"
    }
}
