/*
 * Reads the manifest.json stored under a shared resource's root directory and stores the parsed
 * descriptor on the shared resource. doWork does nothing when a descriptor is already present, so
 * a repeated run makes no change. The operation can be neither cancelled nor paused, and its
 * thread description is the shared resource id.
 */
package au.com.nordario.digital.virgindestinations.operation.article;

import au.com.nordario.digital.virgindestinations.articlemodel.parser.ManifestJsonReader;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLog;
import au.com.nordario.digital.virgindestinations.debug.log.DpsLogCategory;
import au.com.nordario.digital.virgindestinations.model.SharedResource;
import au.com.nordario.digital.virgindestinations.model.vo.ManifestJsonDescriptor;
import au.com.nordario.digital.virgindestinations.operation.Operation;
import au.com.nordario.digital.virgindestinations.operation.OperationProgress;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;
import au.com.nordario.digital.virgindestinations.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
    private final SharedResource _sharedResource;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;


    public SharedResourceJsonParseOperation(final SharedResource sharedResource,
                                            final FileUtils fileUtils,
                                            final StreamFactory streamFactory,
                                            final ManifestJsonReader manifestJsonReader)
    {
        super(true);
        _isCancelable = false;
        _isPausable = false;
        _sharedResource = sharedResource;

        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        // The list step applies the same check; repeating it here keeps a direct call from parsing
        // a second time.
        if( _sharedResource.getManifestJson() == null )
        {
            final String basePath = _sharedResource.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
            // The path is built as root plus "manifest.json", matching the name the JSON download
            // operation saves to.
            final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            // If reading throws, the exception leaves doWork before setManifestJson runs, so the
            // descriptor stays null.
            final ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // The inherited _key and this operation are passed along with the descriptor.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
        }

    }

    @Override
    public String getThreadDescription() { return _sharedResource.getId(); }

}
