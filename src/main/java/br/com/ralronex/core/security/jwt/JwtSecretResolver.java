package br.com.ralronex.core.security.jwt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.xml.bind.DatatypeConverter;

/**
 * Resolve o segredo de assinatura JWT (HS512) de modo seguro e auto-contido.
 *
 * <h3>Por que existe</h3>
 * O HS512 exige chave de no minimo 64 bytes (512 bits) apos o decode em base64.
 * Esta classe exige um segredo forte: quando nao informado por configuracao, o
 * segredo e <b>gerado automaticamente</b> na primeira execucao e reutilizado
 * entre reinicializacoes; segredo fraco falha de forma previsivel (fail-fast).
 *
 * <h3>Resolucao</h3>
 * <ol>
 *   <li>{@code ralronex.jwt.secret} configurado: usado como esta, somente validado
 *       ({@link IllegalStateException} imediata se curto).</li>
 *   <li>Senao, o arquivo informado em {@code secretFile}. Usa o segredo existente; ou, se o
 *       arquivo nao existe, GERA um novo a partir de {@link SecureRandom} e
 *       persiste, restringindo permissoes quando suportado.</li>
 * </ol>
 * O algoritmo (HS512) NAO muda &mdash; somente o ciclo de vida da chave.
 * Tokens ja emitidos com uma chave anterior deixam de validar apos a troca do arquivo.
 */
public final class JwtSecretResolver {

    /** Tamanho minimo da chave HMAC exigido pelo HS512, em bytes. */
    private static final int SECRET_BYTES = 64;

    private static final String MSG_PROPERTY =
            "ralronex.jwt.secret muito curto: HS512 exige no mínimo " + SECRET_BYTES
                    + " bytes (512 bits) após o decode base64. Gere uma nova chave, por exemplo: openssl rand -base64 "
                    + SECRET_BYTES + ".";
    private static final String MSG_ARQUIVO =
            "Segredo JWT persistido inválido: o arquivo apontado por ralronex.jwt.secret-file"
                    + " tem menos de " + SECRET_BYTES + " bytes (512 bits) após o decode base64."
                    + " Apague o arquivo para regerar ou defina ralronex.jwt.secret.";
    private static final String MSG_GERADO =
            "Segredo JWT gerado com menos de " + SECRET_BYTES + " bytes (erro interno).";

    private JwtSecretResolver() {
    }

    /**
     * Resolve o segredo: configurado, persistido ou gerado e persistido.
     *
     * @param configuredSecret segredo informado por {@code ralronex.jwt.secret} (pode ser nulo/vazio)
     * @param secretFile       caminho onde o segredo e lido/persistido
     * @return segredo em base64 com ao menos {@value #SECRET_BYTES} bytes apos decode
     */
    public static String resolve(String configuredSecret, Path secretFile) {
        // A secret made only of whitespace counts as not configured and falls through to the file.
        // Otherwise the trimmed value is both validated and returned, so surrounding spaces never
        // reach the signing key.
        if (configuredSecret != null && !configuredSecret.trim().isEmpty()) {
            String secret = configuredSecret.trim();
            validarForca(secret, MSG_PROPERTY);
            return secret;
        }
        return lerOuGerar(secretFile);
    }

    /** Le o segredo persistido ou o gera e persiste quando inexistente. */
    private static String lerOuGerar(Path secretFile) {
        try {
            // The existence check and the create-new write are separate steps. Two instances can
            // both see no file, so the write below may lose the race.
            if (Files.exists(secretFile)) {
                return lerExistente(secretFile);
            }
            // The new secret is generated before anything touches the disk. If validation fails,
            // no file is left behind.
            String gerado = gerarSegredo();
            try {
                gravar(secretFile, gerado);
                return gerado;
            } catch (FileAlreadyExistsException concorrente) {
                // Outra instancia gravou o arquivo entre o existe? e o gravar(): reusa o mesmo segredo.
                return lerExistente(secretFile);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Falha ao ler/gravar o segredo JWT em " + secretFile
                    + ". Garanta permissão de escrita ou defina ralronex.jwt.secret.", e);
        }
    }

    /** Le o segredo persistido e o valida; segredo invalido falha de forma previsivel. */
    private static String lerExistente(Path secretFile) throws IOException {
        // Trim drops a trailing newline added by editors or by `echo`. Without it the stored text
        // would not equal the value that was generated and written.
        String persistido = new String(Files.readAllBytes(secretFile), StandardCharsets.UTF_8).trim();
        validarForca(persistido, MSG_ARQUIVO);
        return persistido;
    }

    /** Gera {@value #SECRET_BYTES} bytes criptograficamente fortes, em base64. */
    private static String gerarSegredo() {
        // 64 random bytes encode to 88 base64 characters, ending in "==". That is the smallest
        // length that passes the HS512 check.
        byte[] bytes = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(bytes);
        String secret = Base64.getEncoder().encodeToString(bytes);
        // Encoding 64 fresh bytes always decodes back to 64 bytes. This check guards only against
        // `SECRET_BYTES` and the encoder drifting apart.
        validarForca(secret, MSG_GERADO);
        return secret;
    }

    /** Persiste o segredo em {@code secretFile}, criando diretorios e restringindo permissoes. */
    private static void gravar(Path secretFile, String secret) throws IOException {
        // A bare file name such as "app.key" has no parent. In that case the file lands in the
        // working directory and no directories are created.
        Path parent = secretFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // FileAlreadyExistsException se ja existir: nao sobrescreve uma chave em uso.
        Files.write(secretFile, secret.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // Permissions are tightened only after the secret is written. Until then the file carries
        // the process umask, and a failure here does not undo the write.
        restringirPermissoes(secretFile);
    }

    /**
     * Restringe o acesso ao arquivo do segredo ao proprietario (POSIX 0600) quando o
     * sistema de arquivos suporta. Em sistemas nao-POSIX e no-op.
     */
    private static void restringirPermissoes(Path secretFile) {
        try {
            // The check reads the default file system's views, not those of the store holding
            // `secretFile`. Failures are swallowed below either way.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(secretFile, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (IOException | UnsupportedOperationException ignored) {
            // Melhor esforco: o arquivo ja foi criado com o umask do processo.
        }
    }

    /**
     * Valida a forca da chave: o segredo (em base64) deve decodificar em ao menos
     * {@value #SECRET_BYTES} bytes, como exige o HS512.
     */
    private static void validarForca(String secret, String mensagemErro) {
        // A string with characters outside base64 may decode to fewer bytes than its length
        // suggests. Such a string is rejected by the length rule, not by a parse error.
        if (DatatypeConverter.parseBase64Binary(secret).length < SECRET_BYTES) {
            throw new IllegalStateException(mensagemErro);
        }
    }
}
