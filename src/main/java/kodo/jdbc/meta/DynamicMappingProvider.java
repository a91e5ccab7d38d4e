package kodo.jdbc.meta;

import com.belridex.log.Log;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.FatalInternalException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 *  The default mapping provider. This implementation instantiates mappings
 *  from stored info where possible, and otherwise chooses mappings by
 *  iterating over the available options.
 */
class DynamicMappingProvider
    implements MappingProvider {

    /**
     * Messages are looked up by key from the localized resources for this package, so the keys
     * used below must exist there.
     */
    private static final Localizer _loc = Localizer.forPackage
		(DynamicMappingProvider.class);
	
	/**
	 * Instantiate a mapping specified by stored info.
	 */
	public ClassMapping getMapping (MappingRepository repos,
									ClassMetaData meta,
									ClassMappingInfo info,
									ClassMapping superMapping) {
		JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
		Log log = repos.getLog ();
		
        // check for a given mapping type, and correct for schema mismatch
        String useType = meta.getStringExtension ("jdbc-class-map-name");

        // Stored info is honoured only when it agrees with the class's own map-name extension. On
        // a mismatch or a failed load, control falls through to createMapping, so a mapping is
        // still produced.
        if (info != null) {
            String type = info.getMappingType ();

            // if the given mapping type doesn't match the use map type,
            //  we aren't using this info
            if (useType != null && !useType.equals (type))
                log.warn (_loc.get ("use-map-diff", info.getClassName()));

            // create info's map
            else {
				ClassMapping mapping = Mappings.newClassMappingInstance(type,meta);
                mapping.setRepository (repos);
                mapping.setPCSuperclassMapping (superMapping);

                try {
                    // The second argument requests adapting to the current schema. A
                    // MappingInfoNotFoundException means the stored info no longer fits, and it is
                    // logged rather than rethrown.
                    mapping.fromMappingInfo (info, true);
                    return mapping;
                } catch (MappingInfoNotFoundException minfe) {
                    log.warn (_loc.get ("fatal-change", info.getClassName (),
                        minfe.getMessage ()));
                }   // end try-catch
            }   // end else
        }   // end if (info != null)

        // The map-name extension is passed on so a forced mapping type still wins when the stored
        // info was rejected.
        return createMapping (repos, meta, superMapping, useType);
	}

    /**
     *  Make sure the primary key field mappings exist and set the version
     *  and class indicators of the base class of each hierarchy.
     */
    public void initialize (MappingRepository repos, ClassMapping mapping, 
		ClassMappingInfo info) {
        // only the base class of each hierarchy is initialized, so skip
        //	 subclasses
		if (mapping.getNonVirtualPCSuperclassMapping () != null)
			return;
		
		// Requesting each primary key field mapping forces it to be created before the indicators
		// are set, since the indicators may depend on key columns.
		FieldMetaData[] pks = mapping.getMetaData().getPrimaryKeyFields();
		for (int i = 0; i < pks.length; i++) {
			mapping.getFieldMapping (pks[i].getIndex());
		}

		// set indicators
		setVersionIndicator (repos, mapping, info);
		// The class indicator is set after the version indicator. Both methods skip entirely for
		// non-base classes because of the early return above.
		setClassIndicator (repos, mapping, info);
    }
	
	/**
	 * Instantiate a mapping specified by stored info.
	 */
	public FieldMapping getFieldMapping(MappingRepository repos, 
		FieldMetaData fmd, ClassMapping ownerMapping, 
		ClassMapping nonVirtualMapping, FieldMappingInfo field) {
        FieldMapping mapping = null;
		String useType = fmd.getStringExtension
			("jdbc-field-map-name");
		Log log = repos.getLog ();

        // This follows the same rules as getMapping. A null result from this block means the
        // fallback in createFieldMapping decides the mapping.
        if (field != null) {
            String type = field.getMappingType ();

            // see if this mapping matches the use map
            if (useType != null && !useType.equals (type))
                log.warn (_loc.get ("use-map-diff", fmd.getFullName ()));
            else {
                mapping = Mappings.newFieldMappingInstance (
                    field.getMappingType (), fmd);
				mapping.setOwner (ownerMapping);
				mapping.setNonVirtualOwner (nonVirtualMapping);

                try {
                    mapping.fromMappingInfo (field, true);
                } catch (MappingInfoNotFoundException minfe) {
					log.warn (_loc.get ("fatal-change", fmd.getFullName(), 
						minfe.getMessage()));
					// Clearing the mapping sends a field whose stored info no longer fits the
					// schema to createFieldMapping instead of returning a half-loaded mapping.
					mapping = null;
                }   // end try-catch
            }   // end else
        }   // end if (field != null)

        if (mapping == null)
			mapping = createFieldMapping (repos, fmd, ownerMapping, 
				nonVirtualMapping, useType);
		return mapping;
	}

    /**
     *  Set the version indicator for the given class.
     */
    private void setVersionIndicator (MappingRepository repos, 
    	ClassMapping mapping, ClassMappingInfo info) {
        String useType = mapping.getVersionIndicatorName ();
        // "none" on the class disables the indicator whatever the stored info says. A null name
        // means no preference.
        boolean none = "none".equals (useType);

        if (info == null) {
            if (!none)
                mapping.setVersionIndicator (createVersionIndicator
					(repos, mapping, useType));
            return;
        }

        MappingInfo versionInfo = info.getVersionIndicator ();

        // With stored info present but no indicator recorded in it, an indicator is only added
        // when one was explicitly named. A null name leaves the class without one.
        if (versionInfo == null) {
            if (useType != null && !none)
                mapping.setVersionIndicator (createVersionIndicator
					(repos, mapping, useType));
            return;
        }
        
        if ("none".equals (versionInfo.getMappingType ()))
            return;

		JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
		Log log = repos.getLog ();
		String type = versionInfo.getMappingType ();

        // Stored indicator info is used only if the class names no type or names the same type.
        // Otherwise the mismatch is logged and a fresh indicator is created.
        if (!none && (useType == null || type.equals (useType))) {
            VersionIndicator version = VersionIndicator.
				newInstance(type);
			version.setOwnerMapping(mapping);
            try {
                version.fromMappingInfo (versionInfo, true);
				mapping.setVersionIndicator(version);
                return;
            } catch (MappingInfoNotFoundException minfe) {
                log.warn (_loc.get ("fatal-change", info.getClassName () 
					+ ".<version-indicator>", minfe.getMessage ()));
            }   // end try-catch
        }   // end if (!none && useType...)
        else log.warn (_loc.get ("use-map-diff", 
			info.getClassName () + "<version-indicator>"));

        // This is reached after a load failure or a type mismatch. With useType null, the
        // configured default is used.
        if (!none)
            mapping.setVersionIndicator(createVersionIndicator
				(repos, mapping, useType));
    }

    /**
     *  Set the class indicator for the given class.
     */
    private void setClassIndicator (MappingRepository repos, 
    	ClassMapping mapping, ClassMappingInfo info) {
        // This mirrors setVersionIndicator exactly. Keep the two in step when changing either.
        String useType = mapping.getClassIndicatorName ();
        boolean none = "none".equals (useType);

        if (info == null) {
            if (!none)
                mapping.setClassIndicator (createClassIndicator
					(repos, mapping, useType));
            return;
        }

        MappingInfo clsInfo = info.getClassIndicator ();

        if (clsInfo == null) {
            if (useType != null && !none)
                mapping.setClassIndicator (createClassIndicator 
					(repos, mapping, useType));
            return;
        }
        
        if ("none".equals (clsInfo.getMappingType ()))
            return;

		JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
		Log log = repos.getLog ();
		String type = clsInfo.getMappingType ();

        // A matching stored type is loaded. A load failure or a mismatch falls through to creating
        // a new indicator below.
        if (!none && (useType == null || type.equals (useType))) {
            ClassIndicator cls = ClassIndicator.newInstance (type);
			cls.setOwnerMapping (mapping);
            try {
                cls.fromMappingInfo (clsInfo, true);
				mapping.setClassIndicator (cls);
                return;
            } catch (MappingInfoNotFoundException minfe) {
                log.warn (_loc.get ("fatal-change", info.getClassName () 
					+ ".<class-indicator>", minfe.getMessage ()));
            }   // end try-catch
        }   // end if (useType ...)
        else log.warn (_loc.get ("use-map-diff", 
			info.getClassName () + "<class-indicator>"));

        if (!none)
            mapping.setClassIndicator (createClassIndicator (
				repos, mapping, useType));
    }

    /**
     *  Create a new mapping for the given class, throwing an exception
     *  if no mapping can be made.
     */
    private ClassMapping createMapping (MappingRepository repos,
        ClassMetaData meta, ClassMapping superMapping, String useType) {
        ClassMapping mapping = null;

        // if they're using a certain mapping all the time, instantiate it
        if (useType != null) {
            mapping = Mappings.newClassMappingInstance(useType, meta);

            // A named mapping type that cannot be instantiated is a user error, not grounds for
            // trying the defaults.
            if (mapping == null)
                throw new UserException (_loc.get ("bad-use-map",
                    meta.getDescribedType ()));
        } else if (meta.getPCSuperclass () != null) {
        	// Subclasses without an explicit map name start from the configured subclass mapping
        	// and fall back to the defaults if it declines.
        	JDBCConfiguration conf = (JDBCConfiguration) 
				repos.getConfiguration();
            mapping = Mappings.newClassMappingInstance(
				conf.getSubclassMapping(), meta);
		}

        Log log = repos.getLog ();
        if (log.isInfoEnabled ())
            log.info (_loc.get ("new-classmap", meta.getDescribedType ()));

        if (mapping != null) {
            mapping.setRepository (repos);
            mapping.setPCSuperclassMapping (superMapping);
            if (mapping.map ())
                return mapping;
        }

        // either no mapping chosen yet, or the chosen mapping failed;
        // try the default class mappings in turn
        ClassMapping[] mappings = Mappings.getClassMappingDefaults();
        // Defaults are tried in array order, and the first whose map() returns true is used. Each
        // attempt gets a fresh instance built from the prototype's class name.
        for (int i = 0; i < mappings.length; i++) {
            mapping = Mappings.newClassMappingInstance (
				mappings[i].getClass().getName(), meta);
            mapping.setRepository (repos);
            mapping.setPCSuperclassMapping (superMapping);
            if (mapping.map ())
				return mapping;
        }

        // if for some reason we can't get ANY handle, give up
        throw new FatalInternalException (_loc.get ("cant-map",
            meta.getDescribedType ()));
    }

    /**
     *  Create a new mapping for the given field.
     *
     *  @return the new field mapping
     */
    private FieldMapping createFieldMapping (MappingRepository repos,
        FieldMetaData fmd, ClassMapping ownerMapping, ClassMapping 
		nonVirtualMapping, String useType) {
        Log log = repos.getLog ();
        if (log.isTraceEnabled ())
            log.trace (_loc.get ("new-fieldmap", fmd.getFullName ()));

		FieldMapping mapping;
        // Unlike createMapping, a named field mapping type that fails map() does not fall back to
        // the defaults. It goes straight to the fatal exception.
        if (useType == null) {
			FieldMapping[] mappings = Mappings.getFieldMappingDefaults();
            for (int i = 0; i < mappings.length; i++) {
				mapping = Mappings.newFieldMappingInstance(
					mappings[i].getClass().getName(), fmd);
				mapping.setOwner(ownerMapping);
				mapping.setNonVirtualOwner (nonVirtualMapping);
                if (mapping.map ())
					return mapping;
            }
        } else {
            mapping = Mappings.newFieldMappingInstance(useType, fmd);
            if (mapping == null)
                throw new UserException (_loc.get ("bad-use-map", fmd));
			mapping.setOwner (ownerMapping);
			mapping.setNonVirtualOwner (nonVirtualMapping);
            if (mapping.map())
                return mapping;
        }
        throw new FatalInternalException (_loc.get ("cant-map",
            fmd.getFullName ()));
    }

    /**
     *  Return a version indicator for the given class.
     */
    private VersionIndicator createVersionIndicator (MappingRepository repos, 
		ClassMapping ownerMapping, String useType) {
        // if no table, we can't have a version indicator
		if (ownerMapping.getTable () == null)
			return null;
			
        // a use map that can't be instantiated is an error
		VersionIndicator mapping = null;
        // An explicitly named version indicator must instantiate, but a missing configured default
        // just means no indicator.
        if (useType != null) {
			mapping = VersionIndicator.newInstance (useType);
            if (mapping == null)
				throw new UserException (_loc.get ("bad-use-map", 
					ownerMapping.getDescribedType () + ".<version-indicator>"));
        } else {
			JDBCConfiguration conf = (JDBCConfiguration) 
				repos.getConfiguration();
			mapping = VersionIndicator.newInstance 
				(conf.getVersionIndicator());

			// if can't find a handler for the standard indicator
			// strategy, just don't use one
			if (mapping == null)
				return null;
        }

        Log log = repos.getLog ();
        if (log.isTraceEnabled ())
            log.trace (_loc.get ("new-versionind", ownerMapping.getDescribedType ()));

		mapping.setOwnerMapping (ownerMapping);
        // Once instantiated, an indicator that cannot map is treated as an internal failure rather
        // than returning null.
        if (mapping.map ())
            return mapping;
		throw new FatalInternalException (_loc.get ("cant-map", 
			ownerMapping.getDescribedType () + ".<version-indicator>"));
    }

    /**
     *  Return a class indicator for the given class.
     */
    private ClassIndicator createClassIndicator (MappingRepository repos, 
		ClassMapping ownerMapping, String useType) {
        // can't have a class indicator w/o a table
		if (ownerMapping.getTable () == null)
			return null;

        // if no use map, return prefered indicator implementation or null
		ClassIndicator mapping = null;
        // This has the same rules as createVersionIndicator: named means required, configured
        // default means optional.
        if (useType != null) {
			mapping = ClassIndicator.newInstance (useType);
            if (mapping == null)
				throw new UserException (_loc.get ("bad-use-map", 
					ownerMapping.getDescribedType () + ".<class-indicator>"));
        } else {
			JDBCConfiguration conf = (JDBCConfiguration) 
				repos.getConfiguration();
			mapping = ClassIndicator.newInstance (
				conf.getClassIndicator());

			// don't forceably use a class discriminator value strategy
			if (mapping == null)
				return null;
        }

        Log log = repos.getLog ();
        if (log.isTraceEnabled ())
            log.trace (_loc.get ("new-classind", ownerMapping.getDescribedType ()));

		mapping.setOwnerMapping (ownerMapping);
        if (mapping.map ())
            return mapping;
		throw new FatalInternalException (_loc.get ("cant-map",
			ownerMapping.getDescribedType () + ".<class-indicator>"));
    }
}
