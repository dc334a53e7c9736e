// Dangers: a new danger is stored as not deleted. The app asks for its user's dangers with
// "deleted not equal true"; on PostgreSQL that constraint drops rows where the field is unset.
Parse.Cloud.beforeSave('Danger', (req) => {
  if (req.object.isNew() && req.object.get('deleted') === undefined) {
    req.object.set('deleted', false);
  }
});
