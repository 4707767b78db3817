package io.ralraro.async.core.xml.schema

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.XMLFormatSchema
import io.ralraro.async.ExecutionMode
import io.ralraro.async.withTag
import io.ralraro.async.xmlschema.ExternalSchema
import io.ralraro.async.xmlschema.Namespaces
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value
import io.ralraro.core.value.toXMLNode
import java.io.File
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory

/**
 * Reads an XML payload schema given as a reference to an XSD file, relative to the spec file or absolute.
 */
object XmlSchemaParser {
    fun parse(schema: XMLFormatSchema, specFile: File, mode: ExecutionMode): Pattern {
        val reference = schema.schema as? Reference
            ?: throw ContractException("Only XML schemas given as a file reference are supported".withTag(mode))
        val path = reference.ref.substringBefore("#")
        val file = if (File(path).isAbsolute) File(path) else specFile.absoluteFile.resolveSibling(path)
        if (!file.isFile) throw ContractException("Could not find the XML schema at ${file.path}".withTag(mode))
        // Imported schemas are found through their schemaLocation, relative to this file.
        val xsd = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(file)
        val namespace = Namespaces.parse(file.toURI().toString()).targetNamespace.orEmpty()
        return XmlSchemaPattern(ExternalSchema(namespace, file.path), xsd)
    }
}

/**
 * Matches XML payloads valid against the schema. Values cannot be generated from it, so XML messages
 * to send need an example.
 */
class XmlSchemaPattern(override val pattern: ExternalSchema, private val xsd: Schema) : Pattern {
    override val typeName: String get() = "xml (namespace '${pattern.namespace}')"

    override fun matches(sampleData: Value?, resolver: Resolver): Result = try {
        xsd.newValidator().validate(StreamSource(StringReader(sampleData?.toStringLiteral().orEmpty())))
        Result.Success()
    } catch (e: Exception) {
        Result.Failure("XML does not match the schema ${pattern.filePath}: ${e.message}")
    }

    override fun generate(resolver: Resolver): Value =
        throw ContractException("Cannot generate a message from the XML schema ${pattern.filePath}; provide an example")

    override fun parse(value: String, resolver: Resolver): Value = toXMLNode(value).also { xml ->
        val result = matches(xml, resolver)
        if (result is Result.Failure) throw ContractException(result.reportString())
    }

    // Only an unchanged schema is known to be compatible.
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        if (otherPattern is XmlSchemaPattern && File(pattern.filePath).readText() == File(otherPattern.pattern.filePath).readText()) Result.Success()
        else Result.Failure("Changing the XML schema ${pattern.filePath} is not known to be backwards compatible")
}
