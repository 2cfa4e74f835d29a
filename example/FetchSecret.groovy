// Prints one secret: FetchSecret login apiKey safe id attribute
import com.vallalor.server.conjur.TabConjurPlugin

println new TabConjurPlugin().withoutRetries().getSecretFromConjur(*args)
