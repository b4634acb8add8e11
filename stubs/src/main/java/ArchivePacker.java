// Stand-in for the tool that packs a wizard into setup.class.
// From a built setup.class it writes a copy whose last class attribute, WizardArchive, carries
// the wizard archive laid out as setup reads it: the sections ArchiveReader, SplashScreen,
// Images and WizardState, then the offset table, then the table's absolute offset in the
// attribute's last 8 bytes.  The wizard is the stand-in in merlin.wizard; the splash image is a
// blank placeholder.
//
//   java ArchivePacker <setup.class> <archived setup.class to write> <wizard ID>

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class ArchivePacker {
    static final String[] SECTIONS = { "ArchiveReader", "SplashScreen", "Images", "WizardState" };

    public static void main(String[] args) throws IOException {
        pack(new File(args[0]), new File(args[1]), args[2]);
    }

    public static void pack(File setupClass, File out, String wizardId) throws IOException {
        ByteArrayOutputStream sections = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(sections);
        int[] starts = new int[SECTIONS.length];

        // Each entry: an int-length block, a UTF name, an int-length payload.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entry(body, new byte[0], "merlin.wizard.core.ArchiveReader", classBytes("merlin.wizard.core.ArchiveReader"));
        starts[0] = section(data, SECTIONS[0], 1, true, body);

        ByteArrayOutputStream imageName = new ByteArrayOutputStream();
        new DataOutputStream(imageName).writeUTF("splash.png");
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ObjectOutputStream indexOut = new ObjectOutputStream(index);
        indexOut.writeObject(new Integer(0));
        indexOut.close();
        body = new ByteArrayOutputStream();
        entry(body, imageName.toByteArray(), "merlin.wizard.panels.SplashScreenInitializer", classBytes("merlin.wizard.panels.SplashScreenInitializer"));
        entry(body, index.toByteArray(), "merlin.wizard.panels.SplashScreen", classBytes("merlin.wizard.panels.SplashScreen"));
        starts[1] = section(data, SECTIONS[1], 2, true, body);

        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        body = new ByteArrayOutputStream();
        entry(body, new byte[0], "splash.png", png.toByteArray());
        starts[2] = section(data, SECTIONS[2], 1, false, body);

        // As setup's getWizardID reads it: a block, a UTF name, two blocks, then the ID.
        body = new ByteArrayOutputStream();
        DataOutputStream state = new DataOutputStream(body);
        state.writeInt(0);
        state.writeUTF("wizardID");
        state.writeInt(0);
        state.writeInt(0);
        state.writeUTF(wizardId);
        starts[3] = section(data, SECTIONS[3], 1, false, body);

        // The offsets are absolute, so the attribute is first written with base 0 to learn
        // where its data lands, then filled in.
        byte[] packed = sections.toByteArray();
        byte[] archive = archive(packed, starts, 0);
        final byte[] placeholder = new byte[archive.length];
        ClassReader reader = new ClassReader(Files.readAllBytes(setupClass.toPath()));
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            public void visitEnd() {
                // ClassWriter writes the attributes visited here last.
                visitAttribute(new Attribute("WizardArchive") {
                    protected ByteVector write(ClassWriter cw, byte[] code, int len, int maxStack, int maxLocals) {
                        return new ByteVector().putByteArray(placeholder, 0, placeholder.length);
                    }
                });
                super.visitEnd();
            }
        }, 0);
        byte[] result = writer.toByteArray();
        int base = result.length - archive.length;
        archive = archive(packed, starts, base);
        System.arraycopy(archive, 0, result, base, archive.length);

        out.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream file = new FileOutputStream(out);
        file.write(result);
        file.close();
    }

    static void entry(ByteArrayOutputStream body, byte[] block, String name, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(block.length);
        out.write(block);
        out.writeUTF(name);
        out.writeInt(payload.length);
        out.write(payload);
    }

    /** Writes a section: UTF name, int entry count, unused long, flag, entries (raw deflate when zipped). */
    static int section(DataOutputStream data, String name, int count, boolean zipped, ByteArrayOutputStream body) throws IOException {
        int start = data.size();
        data.writeUTF(name);
        data.writeInt(count);
        data.writeLong(0);
        data.writeBoolean(zipped);
        if (zipped) {
            DeflaterOutputStream deflate = new DeflaterOutputStream(data, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            body.writeTo(deflate);
            deflate.finish();
        } else
            body.writeTo(data);
        return start;
    }

    /** The sections, then the offset table (short count, UTF name and long offset each), then the table's offset. */
    static byte[] archive(byte[] sections, int[] starts, long base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(sections);
        out.writeShort(SECTIONS.length);
        for (int i = 0; i < SECTIONS.length; i++) {
            out.writeUTF(SECTIONS[i]);
            out.writeLong(base + starts[i]);
        }
        out.writeLong(base + sections.length);
        return bytes.toByteArray();
    }

    static byte[] classBytes(String className) throws IOException {
        InputStream in = ArchivePacker.class.getResourceAsStream("/" + className.replace('.', '/') + ".class");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
