/*
 * Generates XSDs for a protobuf message type into a temporary directory shared by all instances,
 * and returns the URI of the entry schema. The directory is created lazily with double-checked
 * locking, and a JVM shutdown hook deletes it with its contents.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.api.message.ICustomXMLConverterConfiguration;
import com.ellelia.api.message.IMessageType;
import com.ellelia.api.message.ISchemaGenerator;
import com.ellelia.soavirt.messages.protobuf.desc.ProtobufDescriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.com.google.protobuf.Descriptors;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.transform.TransformerException;

public class ProtobufXsdGenerator implements ISchemaGenerator {
/**
 * Volatile so that the unlocked null check in generateSchema sees a fully set path. Both creation
 * and deletion lock the class.
 */
private static volatile Path xsdDir;

static{
    Runtime.getRuntime().addShutdownHook(new Thread(ProtobufXsdGenerator::clearXsds));
  }

private static synchronized void clearXsds(){
    if(xsdDir!=null){
      // Reverse order deletes files before their parent directories
      try(final Stream<Path> stream=Files.walk(xsdDir)){
        stream.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }catch(final IOException e){
      }
      xsdDir=null;
    }
  }

@Override
public URI generateSchema(final IMessageType type,final ICustomXMLConverterConfiguration config){
    final ProtobufConfig protobufConfig=new ProtobufConfig(config);
    final Logger logger=protobufConfig.getLoggerSafe();
    try{
      if(xsdDir==null){
        synchronized(ProtobufXsdGenerator.class){
          if(xsdDir==null){
            xsdDir=Files.createTempDirectory("protobuf_xsd_");
            logger.debug("created schema directory: {}",xsdDir);
          }
        }
      }
      ProtobufDescriptors.loadDescriptors(logger);
      final Descriptors.Descriptor descriptor=UProtobuf.getDescriptor(logger,type);
      final ProtobufXsd[] xsds=ProtobufXsd.generateXsds(descriptor);
      if(xsds.length>0){
        for(final ProtobufXsd xsd : xsds){
          // A file written by an earlier call with the same schema location is overwritten.
          xsd.writeToFile(xsdDir.resolve(xsd.getSchemaLocation()).toFile());
        }
        // Index 0 is the concrete schema for the requested message, which imports its package
        // schema.
        return xsdDir.resolve(xsds[0].getSchemaLocation()).toUri();
      }
    }catch(final IOException|ProtobufException|TransformerException e){
      // Any failure is logged and reported to the caller as null.
      logger.error("Failed to write schemas",e);
    }
    return null;
  }
}
