// Replaces a class of the maker's custom-function library (customfunc), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.customfunc.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import lombok.extern.log4j.Log4j2;

/**
 * Compiles a user's custom function in this JVM against the agent's class path, into the custom
 * function classes folder, and lists the public methods of the class it makes.
 */
@Log4j2
public class CompileUtil {

  /**
   * Compiles javaStr as the class called name and keeps javaStrToSave beside it as its .java file.
   * The map holds "diagnostics" (the errors only: the agent takes any diagnostic for a failed
   * compile, so warnings and notes are left out) and, when it compiled, "CLASS_PATH", "JAVA_PATH"
   * and "steps" (public method name to parameter type names).
   */
  public Map<String, Object> compileJavaStr(String name, String javaStr, String javaStrToSave,
                                            String outputClassesDir, String classPath) throws IOException {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null) {
      throw new IllegalStateException("This Java runtime has no compiler; the agent must run on a JDK");
    }
    Path outputFolder = Path.of(outputClassesDir);
    Files.createDirectories(outputFolder);
    DiagnosticCollector<JavaFileObject> errors = new DiagnosticCollector<>();
    List<String> options = List.of("-classpath", classPath == null ? "" : classPath,
      "-d", outputFolder.toString(), "-proc:none", "-parameters");
    // The name goes into the class file as its source file, which stack traces show.
    String sourceName = name != null && SourceVersion.isIdentifier(name) ? name : "CustomFunction";
    JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + sourceName + ".java"),
      JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return javaStr;
      }

      // The function's name need not be a class name: the public class may be called anything.
      @Override
      public boolean isNameCompatible(String simpleName, Kind kind) {
        return kind == Kind.SOURCE;
      }
    };

    List<String> madeClasses = new ArrayList<>();
    Map<String, Object> result = new HashMap<>();
    try (StandardJavaFileManager standard = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8);
         JavaFileManager fileManager = new ForwardingJavaFileManager<>(standard) {
           @Override
           public JavaFileObject getJavaFileForOutput(Location location, String className,
                                                      JavaFileObject.Kind kind, FileObject sibling)
             throws IOException {
             madeClasses.add(className);
             return super.getJavaFileForOutput(location, className, kind, sibling);
           }
         }) {
      boolean compiled = compiler.getTask(null, fileManager, diagnostic -> {
        if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
          errors.report(diagnostic);
        }
      }, options, null, List.of(source)).call();
      result.put("diagnostics", errors);
      if (!compiled) {
        return result;
      }
    }

    // The class named like the function, or else the first top-level class the source holds.
    String className = madeClasses.stream()
      .filter(made -> made.equals(name) || made.endsWith("." + name))
      .findFirst()
      .orElse(madeClasses.stream().filter(made -> !made.contains("$")).findFirst().orElseThrow());
    Path classFile = outputFolder.resolve(className.replace('.', File.separatorChar) + ".class");
    Path javaFile = classFile.resolveSibling(classFile.getFileName().toString().replace(".class", ".java"));
    Files.writeString(javaFile, javaStrToSave, StandardCharsets.UTF_8);
    result.put("CLASS_PATH", classFile.toString());
    result.put("JAVA_PATH", javaFile.toString());
    result.put("steps", publicMethods(className, outputFolder, classPath));
    return result;
  }

  /** The compiler's errors as the user reads them: one "line N: message" a line. */
  public static String getMessage(DiagnosticCollector<JavaFileObject> diagnostics) {
    return diagnostics.getDiagnostics().stream()
      .map(diagnostic -> "line " + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(null))
      .collect(Collectors.joining("\n"));
  }

  private static Map<String, Object> publicMethods(String className, Path outputFolder, String classPath)
    throws IOException {
    List<URL> urls = new ArrayList<>();
    urls.add(outputFolder.toUri().toURL());
    if (classPath != null && !classPath.isEmpty()) {
      for (String entry : classPath.split(File.pathSeparator)) {
        urls.add(Path.of(entry).toUri().toURL());
      }
    }
    Map<String, Object> methods = new LinkedHashMap<>();
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), CompileUtil.class.getClassLoader())) {
      // Not initialised: the user's static code does not run at compile time.
      Class<?> compiledClass = Class.forName(className, false, loader);
      for (Method method : compiledClass.getDeclaredMethods()) {
        if (Modifier.isPublic(method.getModifiers())) {
          methods.put(method.getName(), Arrays.stream(method.getParameterTypes()).map(Class::getName).toList());
        }
      }
    } catch (ClassNotFoundException e) {
      throw new IOException("Compiled class " + className + " could not be loaded", e);
    }
    return methods;
  }
}
