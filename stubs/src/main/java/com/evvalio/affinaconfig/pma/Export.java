package com.evvalio.affinaconfig.pma;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configmechanisms.BeanConverter;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host product's config export. Arguments: the classification and the output folder. Every config
 * bean of the classification is written through its type's converter to
 * &lt;folder&gt;/&lt;classification&gt;-&lt;scope&gt;-&lt;id&gt;.xml. Exports carry the create command, so that they
 * import into an empty database.
 */
public class Export {

    private final String classification;
    private final File folder;

    public Export(String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("arguments: <classification> <output folder>");
        }
        classification = args[0];
        folder = new File(args[1]);
    }

    public void export() throws Exception {
        ConfigType type = ConfigTypeRegistry.getInstance().getConfigType(classification);
        if (type == null) {
            throw new IllegalArgumentException("no config type " + classification);
        }
        BeanConverter converter = type.getConverter();
        converter.setExportWithCreateCommand(true);
        folder.mkdirs();
        for (ConfigBean bean : type.getDbStore().locateAll(classification)) {
            if (converter.isExportWithCreateCommand()) {
                bean.getHeader().setCommand(1);
            }
            File file = new File(folder, classification + "-" + bean.getScopeName() + "-" + bean.getId() + ".xml");
            try (OutputStream out = new FileOutputStream(file)) {
                converter.constructObject(bean, out);
            }
            System.out.println("exported " + file);
        }
    }
}
