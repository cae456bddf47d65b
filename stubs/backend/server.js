// Stand-in for Meldalin's server, which can't be had here: the REST calls under ApiClass's paths and the
// socket.io events the app uses, answered from state kept in memory. It listens on 127.0.0.1 only.
// Run: npm install && node server.js [--port 3000] [--no-driver]
// The dispatch of ride requests to drivers' phones is not rebuilt: a stand-in driver accepts each request,
// unless --no-driver is given (then the app's try-again dialog shows after two minutes).
const http = require('http');
const crypto = require('crypto');
const querystring = require('querystring');
const busboy = require('busboy');

const args = process.argv.slice(2);
const port = Number(args.includes('--port') ? args[args.indexOf('--port') + 1] : 3000);
const driverOn = !args.includes('--no-driver');

const otps = new Map();      // primary number -> code
const users = new Map();     // id -> user
const tokens = new Map();    // access token -> user id
const pictures = new Map();  // file name -> { type, data }
let nextUserId = 1;
let nextRideId = 1;

const driver = {
  id: '900', name: 'Stand-in', surname: 'Driver', username: 'driver', primary_number: '+264 810000000',
  secondary_number: '', friendly_rating: '5', driving_rating: '5', profile_pic: '', vehicle_pic: '',
  model_name: 'Toyota Hilux', vehicle_number: 'N 900 W',
};

function readBody(req, done) {
  const fields = {};
  const files = {};
  if ((req.headers['content-type'] || '').startsWith('multipart/form-data')) {
    const bb = busboy({ headers: req.headers });
    bb.on('field', (name, value) => { fields[name] = value; });
    bb.on('file', (name, stream, info) => {
      const chunks = [];
      stream.on('data', (c) => chunks.push(c));
      stream.on('end', () => { files[name] = { filename: info.filename, type: info.mimeType, data: Buffer.concat(chunks) }; });
    });
    bb.on('close', () => done(fields, files));
    req.pipe(bb);
  } else {
    let body = '';
    req.on('data', (c) => { body += c; });
    req.on('end', () => done(querystring.parse(body), files));
  }
}

function keepPicture(file) {
  const name = `${crypto.randomBytes(6).toString('hex')}_${file.filename}`;
  pictures.set(name, file);
  return name;
}

function findUser(key, value) {
  return [...users.values()].find((u) => u[key] === value);
}

function signup(fields, files) {
  if (fields.type === 'for_verification') {
    if (!fields.primary_number) return { error: 'The primary number field is required.' };
    const code = String(crypto.randomInt(1000, 10000));
    otps.set(fields.primary_number, code);
    return { message: 'successfully sent OTP on your phone number', otp_code: code, primary_number: fields.primary_number };
  }
  const id = fields.id ? Number(fields.id) : null;
  const errors = {};
  const taken = findUser('username', fields.username);
  if (!fields.username) errors.username = ['The username field is required.'];
  else if (taken && taken.id !== id) errors.username = ['The username has already been taken.'];
  if (fields.email && !/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(fields.email)) errors.email = ['The email must be a valid email address.'];
  if (Object.keys(errors).length) return { message: 'validation error', errors };
  let user = id && users.get(id);
  if (!user) {
    user = { id: nextUserId++, name: null, surname: null, secondary_number: null, friendly_rating: '0', profile_pic: '' };
    users.set(user.id, user);
  }
  user.username = fields.username;
  user.primary_number = fields.primary_number;
  user.email = fields.email || `${fields.primary_number}@gmail.com`;
  if (files.profile_image) user.profile_pic = keepPicture(files.profile_image);
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  return { message: 'successfully registered', user, access_token: token };
}

function login(fields) {
  const user = findUser('primary_number', fields.primary_number);
  if (!user) return { message: 'this number is not registered' };
  const { id, username, email, profile_pic, primary_number } = user;
  return { message: 'successfully loggedin', data: { id, username, email, profile_pic, primary_number } };
}

function updateProfile(fields, files, req) {
  const token = (req.headers.authorization || '').replace(/^Bearer /, '');
  const user = users.get(tokens.get(token));
  if (!user) return [401, { message: 'Unauthenticated.' }];
  for (const key of ['name', 'email', 'primary_number', 'secondary_number']) {
    if (key in fields) user[key] = fields[key];
  }
  const reply = { message: 'Success', user };
  if (files.profile_image) {
    user.profile_pic = keepPicture(files.profile_image);
    reply.new_image = user.profile_pic;
  }
  return [200, reply];
}

const server = http.createServer((req, res) => {
  const path = decodeURIComponent(new URL(req.url, 'http://localhost').pathname);
  const send = (status, body, type = 'application/json') => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(type === 'application/json' ? JSON.stringify(body) : body);
  };
  const picture = path.match(/\/profilepics\/([^/]+)$/);
  if (req.method === 'GET') {
    const file = picture && pictures.get(picture[1]);
    return file ? send(200, file.data, file.type) : send(404, { message: 'Not Found' });
  }
  const api = path.match(/\/api\/(signup|login|updateprofile)$/);
  if (req.method !== 'POST' || !api) return send(404, { message: 'Not Found' });
  readBody(req, (fields, files) => {
    if (api[1] === 'signup') return send(200, signup(fields, files));
    if (api[1] === 'login') return send(200, login(fields));
    return send(...updateProfile(fields, files, req));
  });
});

require('socket.io')(server).on('connection', (socket) => {
  socket.on('sendriderequesttodriver', (userId, pickLat, pickLng, desLat, desLng, picAddress, desAddress, rideType, freeOrNot, userInfo) => {
    console.log(`ride request from user ${userId} (${JSON.parse(userInfo).username}): ${picAddress} -> ${desAddress}`);
    if (!driverOn) return;
    socket.emit('getnotificationofridefromdriver', {
      ride_id: String(nextRideId++), user_id: driver.id, customer_id: String(userId), free_or_not: freeOrNot,
      pic_address: picAddress, pick_lat: pickLat, pick_long: pickLng,
      des_address: desAddress, des_lat: desLat, des_long: desLng, ride_type: rideType,
      driverinfo: { ...driver, latitude: pickLat, longitude: pickLng },
    });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`Meldalin backend stand-in on http://127.0.0.1:${port}/`));
